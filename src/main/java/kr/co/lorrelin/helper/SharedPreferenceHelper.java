/*
 * Typed save and load pairs over Android SharedPreferences; each call fetches the preferences
 * again from the given context by name, so no state is held here.
 */
package kr.co.lorrelin.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value of the app is kept in one private preferences file. A load returns the given
 * default when the key was never saved.
 */
public class SharedPreferenceHelper {

	private static final String PREFERENCES_NAME = "app_preferences";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes the value to storage before it returns, so it blocks the calling thread;
		// its boolean result is not checked.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String loadString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void saveInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static int loadInt(Context context, String key, int defValue) {
		// If the key holds a value of another type, for example one written with saveString, the
		// typed getter throws ClassCastException.
		return getPreferences(context).getInt(key, defValue);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean loadBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}
}
