/*
 * Wraps one app-wide SharedPreferences file named after the package, with getters and setters for
 * String, int and long. init must run before any other call; otherwise the static field is null
 * and every method throws NullPointerException.
 */
package tj.formula55.global.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences. OkHttp callbacks write from background threads, which
 * SharedPreferences allows.
 */
public class SharedPref {

    /**
     * volatile, so a handle set by init on one thread is seen by reads on other threads.
     */
    private static volatile SharedPreferences preferences;

    public static void init(Context context) {
        // The application context is used rather than the caller's, so the static field holds no
        // activity.
        preferences = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /** A null value clears the key. */
    public static void write(String key, String value) {
        if (value == null) {
            // apply updates memory at once and writes to disk in the background, so a read right
            // after it sees the new value.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Reading a key with a getter of another type, e.g. getInt on a key stored as a string, throws
     * ClassCastException.
     */
    public static int read(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void write(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static long read(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void write(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
