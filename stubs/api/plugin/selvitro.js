window.rktPlugin = { client: 'selvitro' };
