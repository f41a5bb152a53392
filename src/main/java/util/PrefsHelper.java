/*
 * Wraps private-mode SharedPreferences so that callers pass values as Object. Both directions pick
 * the typed accessor by instanceof, so the runtime type of a default must match how the key was
 * stored.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads and writes one value of a SharedPreferences file; the value's type follows the default
 * (get) or the value (put): String, Integer or Boolean.
 */
public class PrefsHelper {

    public static Object get(Context context, String file, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException when a key stored as one type is read as
        // another, so an int key read with a default of "" fails.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // Any default that is neither Integer nor Boolean is cast to String, so a Long default
        // throws here, while null passes the cast.
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other types are stored as text, so null becomes the string "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value immediately.
        editor.apply();
    }

    public static Map<String, ?> getAll(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
    }
}
