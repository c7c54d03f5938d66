package config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.norderel.imagedownloader.IDApplication;
import com.norderel.imagedownloader.pref.PrefProvider;

/**
 * The app's preferences. Every process of the app (main, ":ad", ":video") reads and writes them
 * through {@link PrefProvider}, which keeps them in one {@link ConfigStore}, so all processes see
 * the same values. Values are stored as strings.
 */
public class IdPref {
    public static final String KEY_IG_COOKIE = "key_ig_cookie";

    private static IdPref instance;

    public static synchronized IdPref getInstance() {
        if (instance == null) {
            instance = new IdPref();
        }
        return instance;
    }

    public static IdPref getIns() {
        return getInstance();
    }

    public String getString(String key, String defValue) {
        String value = resolver().getType(Uri.withAppendedPath(PrefProvider.contentUri, key));
        return value == null ? defValue : value;
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("config_key", key);
        values.put("config_value", value);
        resolver().insert(PrefProvider.contentUri, values);
    }

    public int getInt(String key, int defValue) {
        return (int) getLong(key, defValue);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public long getLong(String key, long defValue) {
        try {
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    private static ContentResolver resolver() {
        return IDApplication.getInstance().getContentResolver();
    }

    /**
     * Adds step to the stored counter (0 when unset) and returns the new count.
     */
    public synchronized int addAndGet(String key, int step) {
        int count = getInt(key, 0) + step;
        putInt(key, count);
        return count;
    }

    /**
     * Advances the stored value by step and wraps to 0 past max, so step 1 and max 2 cycle
     * 0, 1, 2, 0. Returns the new value.
     */
    public synchronized int cycleInt(String key, int step, int max) {
        int value = getInt(key, 0) + step;
        if (value > max) {
            value = 0;
        }
        putInt(key, value);
        return value;
    }
}
