/*
 * Keeps string values in the application's private preferences file "id_config". The singleton
 * holds no state, and each call fetches the preferences again.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.norderel.imagedownloader.IDApplication;

/**
 * The string values behind {@link com.norderel.imagedownloader.pref.PrefProvider}, kept in the
 * main process's shared preferences.
 */
public class ConfigStore {
    private static ConfigStore instance;

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return IDApplication.getInstance().getSharedPreferences("id_config", Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        // Null when the key was never set.
        return prefs().getString(key, null);
    }

    public void setValue(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a getValue right
        // after it sees the new value.
        prefs().edit().putString(key, value).apply();
    }
}
