/*
 * Wraps SharedPreferences. Each call opens the named file in private mode and reads or writes one
 * key, and returns the caller's default when the key is absent.
 */
package com.bridavio.myplan.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named SharedPreferences file.
 */
public class PreferenceUtils {

	private static SharedPreferences prefs(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/**
	 * SharedPreferences throws ClassCastException if the key holds a value of another type, for
	 * example one saved with saveBoolPref.
	 */
	public static String getStringPref(Context context, String file, String key, String defValue) {
		return prefs(context, file).getString(key, defValue);
	}

	public static void saveStringPref(Context context, String file, String key, String value) {
		// apply() updates the in-memory values at once and writes to disk later, so an immediate
		// getStringPref already sees the new value.
		prefs(context, file).edit().putString(key, value).apply();
	}

	public static boolean getBoolPref(Context context, String file, String key, boolean defValue) {
		return prefs(context, file).getBoolean(key, defValue);
	}

	public static void saveBoolPref(Context context, String file, String key, boolean value) {
		prefs(context, file).edit().putBoolean(key, value).apply();
	}
}
