/*
 * Wraps one named SharedPreferences file: reads go straight to it, while writes collect in a
 * single Editor made in the constructor and reach storage only when commit() runs. From HONEYCOMB
 * on it opens the file with Context.MODE_MULTI_PROCESS read by reflection, falling back to
 * MODE_PRIVATE when that field cannot be read. The broadcast methods send an Intent carrying a
 * key, a value, a per-type number, the store name and the caller's package, but only for keys
 * already in the file.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Map;

class PrefsStore{

	private static final boolean DEBUG=false;

	static final String S_PREFS_NAME="sprf";
	static final String LCA_PREFS_NAME="lcaprf";
	static final String UP_PREFS_NAME="uprf";
	
	private String prefsName;
	private SharedPreferences prefs;
	/**
	 * One Editor for the object's lifetime: every put, remove and clear accumulates in it until
	 * commit writes them all at once.
	 */
	private SharedPreferences.Editor editor;

	PrefsStore(String prefsName, Context context){
		// Below HONEYCOMB the reflection step is skipped and the file is opened with MODE_PRIVATE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}else{
			// use reflection to obtain Context.MODE_MULTI_PROCESS
		    int MODE_MULTI_PROCESS=-1;
		    
		    try {
				// A NoSuchFieldException or IllegalAccessException drops to MODE_PRIVATE; the
				// initial -1 never reaches getSharedPreferences because either the field read
				// succeeds or the catch runs.
				Field declaredField = Context.class.getDeclaredField("MODE_MULTI_PROCESS");
				declaredField.setAccessible(true);
				MODE_MULTI_PROCESS=(Integer) declaredField.get(null);
				
				prefs = context.getSharedPreferences(prefsName, MODE_MULTI_PROCESS);
				
		    } catch (NoSuchFieldException | IllegalAccessException e) {
		    	prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		    }
		}

		// Taken after prefs is set on every path, so the editor always belongs to the file just
		// opened.
		this.editor = prefs.edit();
		this.prefsName=prefsName;
	}
	
	/**
	 * send intent for boolean key if contained in prefs
	 */
    void broadcastBoolean(final Context context, final String key, final boolean v){
    	// Sends only when the key already exists; v is sent as given and not written to prefs. p39
    	// carries 4 here, while the other variants send 5 for float, 1 for int, 3 for long and 2
    	// for string.
    	if(prefs.contains(key)){
    		Intent intent=new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        	intent.putExtra("com.zentania.sdk.p37", key);
        	intent.putExtra("com.zentania.sdk.p38", v);
        	intent.putExtra("com.zentania.sdk.p39", 4);
        	sendBroadcastIntent(context, intent);
    	}
    }

	/**
	 * send intent for float key if contained in prefs
	 */
    void broadcastFloat(final Context context, final String key, final float v){
    	if(prefs.contains(key)){
        	Intent intent=new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        	intent.putExtra("com.zentania.sdk.p37", key);
        	intent.putExtra("com.zentania.sdk.p38", v);
        	intent.putExtra("com.zentania.sdk.p39", 5);
        	sendBroadcastIntent(context, intent);
    	}
    }
    

	/**
	 * send intent for int key if contained in prefs
	 */
    void broadcastInt(final Context context, final String key, final int v){
    	if(prefs.contains(key)){
        	Intent intent=new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        	intent.putExtra("com.zentania.sdk.p37", key);
        	intent.putExtra("com.zentania.sdk.p38", v);
        	intent.putExtra("com.zentania.sdk.p39", 1);
        	sendBroadcastIntent(context, intent);
    	}
    }

	/**
	 * send intent for long key if contained in prefs
	 */
    void broadcastLong(final Context context, final String key, final long v){
    	if(prefs.contains(key)){
        	Intent intent=new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        	intent.putExtra("com.zentania.sdk.p37", key);
        	// Stored as a long extra, so a receiver has to read it with getLongExtra to get the
        	// value back.
        	intent.putExtra("com.zentania.sdk.p38", v);
        	intent.putExtra("com.zentania.sdk.p39", 3);
        	sendBroadcastIntent(context, intent);
    	}
    }

	/**
	 * send intent for string key if contained in prefs
	 */
    void broadcastString(final Context context, final String key, final String v){
    	if(prefs.contains(key)){
     	Intent intent=new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        	intent.putExtra("com.zentania.sdk.p37", key);
        	intent.putExtra("com.zentania.sdk.p38", v);
        	intent.putExtra("com.zentania.sdk.p39", 2);
        	sendBroadcastIntent(context, intent);
    	}
    }

    /**
     * append update type, prefsName and package extras and send the broadcast
     */
    private void sendBroadcastIntent(Context context, Intent intent){
    	// Common extras are added here so they match for every type: a fixed p28 value, this
    	// store's file name under p40 and the sender's package under p4.
    	intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb4");
    	intent.putExtra("com.zentania.sdk.p40", prefsName);
    	intent.putExtra("com.zentania.sdk.p4", context.getPackageName());
    	
		context.sendBroadcast(intent);
    }

	Map<String, ?> getAll() {
		// Shows the file's committed entries only; changes still pending in the editor are not
		// included.
		return prefs.getAll();
	}


	boolean getBoolean(String key, boolean defValue) {
		// Reads bypass the editor, so a value put but not yet committed still reads as the old
		// value or defValue.
		return prefs.getBoolean(key, defValue);
	}


	float getFloat(String key, float defValue) {
		return prefs.getFloat(key, defValue);
	}


	int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}


	long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}


	String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}


	/**
	 * @see android.content.SharedPreferences#contains(java.lang.String)
	 */
	boolean contains(String key) {
		return prefs.contains(key);
	}


	/**
	 * @see android.content.SharedPreferences.Editor#putBoolean(java.lang.String, boolean)
	 */
	PrefsStore putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		// Returns this so calls chain, e.g. putInt(a, 1).putString(b, s) followed by commit().
		return this;
	}


	/**
	 * @see android.content.SharedPreferences.Editor#putFloat(java.lang.String, float)
	 */
	PrefsStore putFloat(String key, float value) {
		editor.putFloat(key, value);
		return this;
	}


	/**
	 * @see android.content.SharedPreferences.Editor#putInt(java.lang.String, int)
	 */
	PrefsStore putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}


	/**
	 * @see android.content.SharedPreferences.Editor#putLong(java.lang.String, long)
	 */
	PrefsStore putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}


	/**
	 * @see android.content.SharedPreferences.Editor#putString(java.lang.String, java.lang.String)
	 */
	PrefsStore putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}


	/**
	 * @see android.content.SharedPreferences.Editor#remove(java.lang.String)
	 */
	void remove(String key) {
		editor.remove(key);
	}


	/**
	 * @see android.content.SharedPreferences.Editor#clear()
	 */
	void clear() {
		// At commit, SharedPreferences applies a clear before the puts collected in the same
		// editor, whatever order they were called in.
		editor.clear();
	}


	/**
	 * @see android.content.SharedPreferences.Editor#commit()
	 */
	boolean commit() {
		// Writes synchronously and returns true only if storage was updated; the same editor then
		// keeps collecting later changes.
		return editor.commit();
	}

    void logMessage(String s)
    {
    	// Passes s to ZentaniaHelper.logWithTag under the fixed tag "<129>".
    	ZentaniaHelper.logWithTag("<129>", s);
    }

}
