package androidx.activity.result;

import android.net.Uri;

import model.ConfigResponse;
import util.Prefs;

/**
 * Saves a fetched config into the prefs. A new default link on another host sets new_url "1" and
 * old_host, so that MainActivity moves the stored cookies to the new host.
 */
public class ConfigSaver {

    public static void save(ConfigResponse config) {
        Prefs prefs = Prefs.current();
        String oldLink = prefs.getString("default_link");
        if (config.default_link != null && !config.default_link.equals(oldLink)) {
            String oldHost = Uri.parse(oldLink).getHost();
            if (oldHost != null && !oldHost.equals(Uri.parse(config.default_link).getHost())) {
                prefs.putString("new_url", "1");
                prefs.putString("old_host", oldHost);
            }
            prefs.putString("default_link", config.default_link);
        }
        put(prefs, "api_host2", config.api_host2);
        put(prefs, "api_host3", config.api_host3);
        put(prefs, "proxy", config.proxy);
        put(prefs, "proxy_auth", config.proxy_auth);
        put(prefs, "proxy_user", config.proxy_user);
        put(prefs, "proxy_password", config.proxy_password);
    }

    private static void put(Prefs prefs, String key, String value) {
        if (value != null) {
            prefs.putString(key, value);
        }
    }
}
