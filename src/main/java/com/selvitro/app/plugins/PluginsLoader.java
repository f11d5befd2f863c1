/*
 * Process-wide singleton holding a fixed list of four plugins, each initialised once, in list
 * order, with the context given to the first getInstance call; later calls return the same object
 * and ignore their context. destroy tears every plugin down and clears the singleton only if it is
 * still the current one, so the next getInstance builds and initialises a fresh set.
 */
package com.selvitro.app.plugins;

import android.content.Context;

import com.selvitro.app.plugins.facebookSignInPlugin.FacebookSignInPlugin;
import com.selvitro.app.plugins.googleSignInPlugin.GoogleSignInPlugin;
import com.selvitro.app.plugins.nativeSharePlugin.NativeSharePlugin;
import com.selvitro.app.plugins.reviewManagerPlugin.ReviewManagerPlugin;

import java.util.Arrays;
import java.util.List;

// Creates the app's plugins once and starts them with the activity; destroy ends them.
public class PluginsLoader {
    private static PluginsLoader instance;

    public final Context context;
    public final List<PluginInterface> plugins;

    private PluginsLoader(Context context) {
        this.context = context;
        plugins = Arrays.asList(new NativeSharePlugin(), new GoogleSignInPlugin(),
                new FacebookSignInPlugin(), new ReviewManagerPlugin());
        for (PluginInterface plugin : plugins) {
            plugin.init(context);
        }
    }

    public static synchronized PluginsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginsLoader(context);
        }
        return instance;
    }

    public void destroy() {
        for (PluginInterface plugin : plugins) {
            plugin.destroy(context);
        }
        synchronized (PluginsLoader.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
