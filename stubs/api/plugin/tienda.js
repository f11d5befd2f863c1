window.rktPlugin = { client: 'tienda' };
