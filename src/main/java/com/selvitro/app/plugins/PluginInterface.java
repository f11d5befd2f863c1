package com.selvitro.app.plugins;

import android.content.Context;

// A plugin that PluginsLoader creates with MainActivity and destroys with it.
public interface PluginInterface {
    void init(Context context);

    void destroy(Context context);
}
