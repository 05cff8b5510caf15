package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store on SharedPreferences; an unset key reads "".
 */
public class Prefs {
    private static Prefs current;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static Prefs get(Context context) {
        current = new Prefs(context);
        return current;
    }

    /** The store last opened through get(), for callers that hold no Context (ConfigSaver). */
    public static Prefs current() {
        return current;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
