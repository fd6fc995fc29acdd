/*
 * Static helpers that read and write single values in one app-private SharedPreferences file.
 * Every getter falls back to a fixed default. Every setter opens its own editor and commits at
 * once, so each call stands alone and the class keeps no state between calls.
 */
package com.example.psdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The promotion's own settings file: the cached feed "data", the rotating index "count" and the
 * "lastTimeStamp" of the last fetch. An absent key reads as null or 0.
 */
public class TFPreferences {

	/**
	 * The file name is the only link between writers and readers; values stored under another name
	 * are not seen here.
	 */
	private static final String PREFERENCES = "com.example.psdk.TFPreferences";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	/** A null value removes the key. */
	public static void putString(Context context, String key, String value) {
		// commit() writes before it returns, so a read made right after, as the tests do with
		// lastTimeStamp, already sees the new value.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return getPreferences(context).getLong(key, 0);
	}

	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}
}
