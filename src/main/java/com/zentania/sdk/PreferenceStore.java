package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Data store for MiniApp preferences.
 * 
 */
class PreferenceStore {
	static final String SHARED_PREFS_TAG = "sprf";
	static final String USER_PREFS_TAG = "uprf";
	static final String LOCAL_PREFS_TAG = "lcaprf";

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String prefsName;

	/**
	 * Creates a new data store to handle preferences with given name.
	 * 
	 * @param ctx
	 *            Context to use to access data.
	 * @param prefsName
	 *            Name of preferences to manage.
	 */
	PreferenceStore(String prefsName, Context ctx) {
		// MODE_MULTI_PROCESS is read by reflection; falls back to mode 0 when unavailable
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		} else {
			// If the flag cannot be read by reflection, the store opens in mode 0, the same as
			// below API 11.
			try {
				Field field = Context.class.getDeclaredField("MODE_MULTI_PROCESS");
				field.setAccessible(true);
				prefs = ctx.getSharedPreferences(prefsName, field.getInt(null));
			} catch (NoSuchFieldException e) {
				prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			} catch (IllegalAccessException e) {
				prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			} 
		}
		// One editor is kept for the life of the store. Puts, removes and clears from every caller
		// pile up in it until commit writes them together.
		editor = prefs.edit();
		this.prefsName = prefsName;
	}

	private static final boolean verbose = false;

	// Public APIs for sending to apps various types of broadcast messages

	/**
	 * Sends a broadcast message with the given pref name and boolean value.
	 * 
	 * @param ctx
	 *            Context, used to send broadcast.
	 * @param prefName
	 *            Name of preference.
	 * @param value
	 *            Boolean value to send.
	 */
	void sendBoolean(Context ctx, String prefName, boolean value) {
		// Sends nothing unless the key is already committed to the store, so a value only put
		// through the editor does not count. The broadcast carries the value argument, not the
		// stored value.
		if (!prefs.contains(prefName)) return;
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p37", prefName);
		intent.putExtra("com.zentania.sdk.p38", value);
		// Type tag for the value extra. The send methods use int 1, string 2, long 3, boolean 4
		// and float 5, so a receiver must read the value with the matching type.
		intent.putExtra("com.zentania.sdk.p39", 4);
		broadcast(ctx, intent);
	}

	/**
	 * Sends a broadcast message with the given pref name and float value.
	 * 
	 * @param ctx
	 *            Context, used to send broadcast.
	 * @param prefName
	 *            Name of preference.
	 * @param value
	 *            Float value to send.
	 */
	void sendFloat(Context ctx, String prefName, float value) {
		if (!prefs.contains(prefName)) return;
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p37", prefName);
		intent.putExtra("com.zentania.sdk.p38", value);
		intent.putExtra("com.zentania.sdk.p39", 5);
		broadcast(ctx, intent);
	}

	/**
	 * Sends a broadcast message with the given pref name and int value.
	 * 
	 * @param ctx
	 *            Context, used to send broadcast.
	 * @param prefName
	 *            Name of preference.
	 * @param value
	 *            Int value to send.
	 */
	void sendInt(Context ctx, String prefName, int value) {
		if (!prefs.contains(prefName)) return;
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p37", prefName);
		intent.putExtra("com.zentania.sdk.p38", value);
		intent.putExtra("com.zentania.sdk.p39", 1);
		broadcast(ctx, intent);
	}

	/**
	 * Sends a broadcast message with the given pref name and long value.
	 * 
	 * @param ctx
	 *            Context, used to send broadcast.
	 * @param prefName
	 *            Name of preference.
	 * @param value
	 *            Long value to send.
	 */
	void sendLong(Context ctx, String prefName, long value) {
		if (!prefs.contains(prefName)) return;
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p37", prefName);
		intent.putExtra("com.zentania.sdk.p38", value);
		intent.putExtra("com.zentania.sdk.p39", 3);
		broadcast(ctx, intent);
	}

	/**
	 * Sends a broadcast message with the given pref name and string value.
	 * 
	 * @param ctx
	 *            Context, used to send broadcast.
	 * @param prefName
	 *            Name of preference.
	 * @param value
	 *            String value to send.
	 */
	void sendString(Context ctx, String prefName, String value) {
		if (!prefs.contains(prefName)) return;
		Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
		intent.putExtra("com.zentania.sdk.p37", prefName);
		intent.putExtra("com.zentania.sdk.p38", value);
		intent.putExtra("com.zentania.sdk.p39", 2);
		broadcast(ctx, intent);
	}

	/**
	 * Adds the extras shared by every send method: a fixed tag, the store name so receivers can
	 * tell stores apart, and the sending package.
	 */
	private void broadcast(Context ctx, Intent intent) {
		intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb4");
		intent.putExtra("com.zentania.sdk.p40", prefsName);
		intent.putExtra("com.zentania.sdk.p4", ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Returns all preferences managed by this instance, even of unknown type.
	 */
	Map<String, ?> getAll() {
		return prefs.getAll();
	}

	/**
	 * Retrieves from preferences the value with specific name and boolean type.
	 */
	boolean getBoolean(String key, boolean defValue) {
		// Reads committed data only, so values still pending in the editor are not seen here.
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * Retrieves from preferences the value with specific name and float type.
	 */
	float getFloat(String key, float defValue) {
		return prefs.getFloat(key, defValue);
	}

	/**
	 * Retrieves from preferences the value with specific name and int type.
	 */
	int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	/**
	 * Retrieves from preferences the value with specific name and long type.
	 */
	long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	/**
	 * Retrieves from preferences the value with specific name and string type.
	 */
	String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * Returns true if given key is present in preferences.
	 */
	boolean contains(String key) {
		return prefs.contains(key);
	}

	/**
	 * Writes to preferences a value with specific name and boolean type. NOTE: Value is
	 * stored in memory, not made permanent.
	 */
	void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	/**
	 * Writes to preferences a value with specific name and float type. NOTE: Value is
	 * stored in memory, not made permanent.
	 */
	void putFloat(String key, float value) {
		editor.putFloat(key, value);
	}

	/**
	 * Writes to preferences a value with specific name and int type. NOTE: Value is
	 * stored in memory, not made permanent.
	 */
	void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	/**
	 * Writes to preferences a value with specific name and long type. NOTE: Value is
	 * stored in memory, not made permanent.
	 */
	void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	/**
	 * Writes to preferences a value with specific name and string type. NOTE: Value is
	 * stored in memory, not made permanent.
	 */
	void putString(String key, String value) {
		editor.putString(key, value);
	}

	/**
	 * Removes value from preferences. Action is enqueued for commit.
	 */
	void remove(String key) {
		editor.remove(key);
	}

	/**
	 * Clears all data from preferences. Action is enqueued for commit.
	 */
	void clear() {
		editor.clear();
	}

	/**
	 * Saves on file preferences data in memory (put + remove + clear). Must be
	 * called to make actions on preferences visible to caller.
	 * 
	 * @return true if action succeeded, false otherwise.
	 */
	boolean commit() {
		// Writes synchronously on the calling thread. A false result means the write failed.
		return editor.commit();
	}
}
