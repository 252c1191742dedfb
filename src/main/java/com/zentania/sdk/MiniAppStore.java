/*
 * Persists mini app records in one SQLite table whose columns are generated from the Column enum.
 * On write, each MenuItem and its app become ContentValues; on read, they are rebuilt from a
 * Cursor. Every database access runs inside a block synchronized on the static LOCK, and write
 * methods close the database before leaving it. saveMiniApp tries an update by APP_ID and falls
 * back to insertMiniApp, while the persistent query and delete split rows on MINI_APP_TYPE values
 * 3 and 6. Arrays and lists are stored as comma-joined text and parsed back by the string helpers.
 */
package com.zentania.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class MiniAppStore extends SQLiteOpenHelper
{
	/**
	 * Changing this number makes onUpgrade drop and re-create the table, losing every stored row.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "ZentaniaDatabase";
	private static final String TABLE_NAME = "MiniApps";

	/**
	 * Each constant is a table column: its name is the SQL column name, sqlType is its declaration
	 * and index is its position. Indexes must match declaration order (0 to 24), because onCreate
	 * creates columns in values() order and fromCursor reads by index, including from SELECT *
	 * results.
	 */
	private enum Column
	{
		APP_ID(0, "NUMERIC PRIMARY KEY"),
		CLASS_NAME(1, "TEXT"),
		ICON(2, "BLOB"),
		APP_DATA(3, "BLOB"),
		PACKAGE_NAME(4, "TEXT"),
		MINI_APP_TYPE(5, "INTEGER"),
		NOTIFICATION_BADGE_NUM(6, "INTEGER"),
		CONTENT_TITLE(7, "TEXT"),
		CONTENT_TEXT(8, "TEXT"),
		DATE_WHEN(9, "NUMERIC"),
		LED_ARGB(10, "INTEGER"),
		LED_OFF_MS(11, "INTEGER"),
		LED_ON_MS(12, "INTEGER"),
		SOUND(13, "TEXT"),
		VIBRATE(14, "TEXT"),
		NOTIFICATION_ID(15, "INTEGER"),
		DATE_ADDED(16, "NUMERIC"),
		DATE_LAST_NOTIFIED(17, "NUMERIC"),
		IS_VISIBLE_ON_FULL_SCREEN(18, "INTEGER"),
		IS_DISMISSIBLE(19, "INTEGER"),
		FILTER_LIST_TYPE(20, "INTEGER"),
		FILTERS(21, "TEXT"),
		BUBBLE_BACKGROUND_COLOR(22, "INTEGER"),
		NOTIFICATION_TEXT(23, "TEXT"),
		CONTENT_INTENT(24, "TEXT");

		private int index;
		private String sqlType;

		private Column(int columnIndex, String type) { index = columnIndex; sqlType = type; }
	}

	private Context context;

	/**
	 * Static, so reads and writes are serialized across every MiniAppStore instance, not only
	 * within one helper.
	 */
	private static final Object LOCK = new Object();

	public MiniAppStore(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String CREATE_MINIAPPS_TABLE = "";

		// Commas go between entries but not after the last: when i reaches the column count, the
		// loop continues without appending one. The result is CREATE TABLE MiniApps(APP_ID NUMERIC
		// PRIMARY KEY,CLASS_NAME TEXT,...,CONTENT_INTENT TEXT).
		int i = 1;
		for (Column column : Column.values())
		{
			CREATE_MINIAPPS_TABLE += column + " " + column.sqlType;

			if (Column.values().length == i)	continue;
			else								CREATE_MINIAPPS_TABLE += ",";

			i++;
		}

		CREATE_MINIAPPS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + CREATE_MINIAPPS_TABLE + ")";

		synchronized (LOCK) { db.execSQL(CREATE_MINIAPPS_TABLE); }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		synchronized (LOCK)
		{
			// DROP the table
			logInfo("<310>");
			// There is no migration: on any version change the old table and its rows are dropped,
			// then onCreate builds the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

		// re-create the database
		onCreate(db);
	}

	void insertMiniApp(MenuItem record)
	{
		ContentValues values = toContentValues(record);

		synchronized (LOCK) { SQLiteDatabase db = this.getWritableDatabase(); db.insert(TABLE_NAME, null, values); db.close(); }
	}

	void saveMiniApp(MenuItem record) // Updates, or inserts (in case the mini app was not found in DB)
	{
		ContentValues values = toContentValues(record);

		int updated = 0;
		synchronized (LOCK) { SQLiteDatabase db = this.getWritableDatabase(); updated = db.update(TABLE_NAME, values, Column.APP_ID.name() + " = ?", new String[] { String.valueOf(record.app.appId) }); db.close(); }

		// update returns the number of rows matched by APP_ID, so zero means the app is not stored
		// yet and it is inserted instead.
		if (updated == 0) insertMiniApp(record);
	}

	/**
	 * Changes only the badge column of the row with this app id and returns the number of rows
	 * updated, which is 0 when the app is not stored.
	 */
	int updateBadgeNumber(long appId, int number)
	{
		ContentValues values = new ContentValues();
		values.put(Column.NOTIFICATION_BADGE_NUM.name(), number);

		int result = 0;
		synchronized (LOCK) { SQLiteDatabase db = this.getWritableDatabase(); result = db.update(TABLE_NAME, values, Column.APP_ID.name() + " = ?", new String[] { String.valueOf(appId) }); db.close(); }

		return result;
	}

	MenuItem getMiniApp(long appId)
	{
		MenuItem record = null;

		// Each name is placed at its enum index, so fromCursor can read every column by
		// Column.index.
		String[] columns = new String[Column.values().length];
		for (Column column : Column.values())
			columns[column.index] = column.name();

		Cursor cursor = null;
		synchronized (LOCK)
		{
			SQLiteDatabase db = this.getReadableDatabase();
			// APP_ID is the primary key, so at most one row matches. Null is returned when none
			// does.
			cursor = db.query(TABLE_NAME, columns, Column.APP_ID + "=?", new String[] { String.valueOf(appId) }, null, null, null, null);
			if (cursor.moveToFirst())
				record = fromCursor(cursor);
			cursor.close();
		}

		return record;
	}

	ArrayList<MenuItem> getAllMiniApps()
	{
		ArrayList<MenuItem> miniApps = new ArrayList<MenuItem>();
		// SELECT * relies on the table's column order matching Column.index, which holds because
		// onCreate creates columns in enum order.
		String selectQuery = "SELECT  * FROM " + TABLE_NAME;

		Cursor cursor = null;
		synchronized (LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())   do { miniApps.add(fromCursor(cursor)); } while (cursor.moveToNext());
			cursor.close();
		}

		return miniApps;
	}

	ArrayList<MenuItem> getPersistentMiniApps()
	{
		ArrayList<MenuItem> miniApps = new ArrayList<MenuItem>();

		String[] columns = new String[Column.values().length];
		for (Column column : Column.values())
			columns[column.index] = column.name();
		Cursor cursor = null;

		synchronized (LOCK) {
			// The values 3 and 6 match the ZentaniaPersistentMiniApp and ZentaniaHomeMiniApp cases
			// in fromCursor, and deleteNonPersistentMiniApps removes the complement of this
			// selection.
			SQLiteDatabase db = this.getReadableDatabase();
			// persistent or home
			cursor = db.query(TABLE_NAME, columns, Column.MINI_APP_TYPE + " IN( ?, ?)", new String[] { String.valueOf(3), String.valueOf(6)}, null, null, null, null);

			if (cursor.moveToFirst())   do { miniApps.add(fromCursor(cursor)); } while (cursor.moveToNext());

			cursor.close();
		}

		return miniApps;
	}

	void deleteMiniApp(long appId)
	{
		synchronized (LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_NAME, Column.APP_ID + " = ?", new String[]{String.valueOf(appId)});
			db.close();
		}
	}

	/**
	 * Deletes each row whose MINI_APP_TYPE is neither 3 nor 6 and returns how many were removed.
	 */
	int deleteNonPersistentMiniApps()
	{
		int result = 0;
		synchronized (LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			result = db.delete(TABLE_NAME, Column.MINI_APP_TYPE + " NOT IN( ?, ?)", new String[]{String.valueOf(3), String.valueOf(6)});
			db.close();
		}

		return result;
	}

	int deleteAllMiniApps()
	{
		int result = 0;
		synchronized (LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			result = db.delete(TABLE_NAME, null, null);
			db.close();
		}

		return result;
	}

	/**
	 * record.app and its contentIntent must be non-null, since both are dereferenced
	 * unconditionally. Several columns hold other fields than their names: LED_ARGB stores
	 * notificationDefaults, LED_OFF_MS stores notificationFlags, LED_ON_MS stores
	 * notificationPriority, NOTIFICATION_ID stores ledColor and IS_VISIBLE_ON_FULL_SCREEN stores
	 * autoCancel. fromCursor reads them back with the same mapping, so both must change together.
	 */
	private ContentValues toContentValues(MenuItem record)
	{
		ContentValues values = new ContentValues();
		values.put(Column.APP_ID.name(), record.app.appId);
		values.put(Column.CLASS_NAME.name(), record.app.className);
		values.put(Column.ICON.name(), record.app.icon);
		values.put(Column.BUBBLE_BACKGROUND_COLOR.name(), record.app.bubbleBackgroundColor);

		if (record.app.extras != null)
		{
			// Extras are flattened to raw bytes with Parcel.marshall and written to APP_DATA.
			// fromCursor reverses this with unmarshall and readBundle.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Parcel parcel = Parcel.obtain();
			record.app.extras.writeToParcel(parcel, 0);
			try	{
				outputStream.write(parcel.marshall());
				parcel.recycle();
			} catch (IOException e) {
				ErrorReporter.queueException(context, e);
				throw new ZentaniaException("Error reading mini app data", e);
			}
			values.put(Column.APP_DATA.name(), outputStream.toByteArray());
		}

		// Stored as an intent URI string, which fromCursor parses back, checking for ;action= to
		// tell whether an action was set.
		values.put(Column.CONTENT_INTENT.name(), record.app.contentIntent.toUri(Intent.URI_INTENT_SCHEME));

		values.put(Column.PACKAGE_NAME.name(), record.app.packageName);
		values.put(Column.MINI_APP_TYPE.name(), record.app.appType);
		values.put(Column.NOTIFICATION_BADGE_NUM.name(), record.app.notificationBadgeNumber);
		values.put(Column.CONTENT_TITLE.name(), record.app.contentTitle == null ? null : record.app.contentTitle.toString());
		values.put(Column.CONTENT_TEXT.name(), record.app.contentText == null ? null : record.app.contentText.toString());
		values.put(Column.NOTIFICATION_TEXT.name(), record.app.notificationText == null ? null : record.app.notificationText.toString());

		// A null when leaves DATE_WHEN unset, and fromCursor treats a 0 there as no date.
		if (record.app.when != null)
			values.put(Column.DATE_WHEN.name(), record.app.when.getTime());

		values.put(Column.LED_ARGB.name(), record.app.notificationDefaults);
		values.put(Column.LED_OFF_MS.name(), record.app.notificationFlags);
		values.put(Column.LED_ON_MS.name(), record.app.notificationPriority);
		values.put(Column.SOUND.name(), record.app.soundUri == null ? null : record.app.soundUri.toString());
		values.put(Column.VIBRATE.name(), longsToString(record.app.vibrationPattern));
		values.put(Column.NOTIFICATION_ID.name(), record.app.ledColor);

		// A missing start or end date leaves its column unset, and fromCursor still builds a Date
		// from whatever long it reads there.
		if (record.startDate != null) values.put(Column.DATE_ADDED.name(), record.startDate.getTime());
		if (record.endDate != null) values.put(Column.DATE_LAST_NOTIFIED.name(), record.endDate.getTime());

		values.put(Column.IS_VISIBLE_ON_FULL_SCREEN.name(), record.app.autoCancel);
		values.put(Column.IS_DISMISSIBLE.name(), record.app.dismissible);

		// Filters are only written when the list is non-empty, so an empty list reads back as no
		// filter list at all. Because filters are comma-joined, a filter containing a comma comes
		// back split in two.
		if ((record.app.filterList != null) && (record.app.filterList.filters.size() > 0))
		{	values.put(Column.FILTER_LIST_TYPE.name(), record.app.filterList.filterType);
			values.put(Column.FILTERS.name(), listToString(record.app.filterList.filters));
		}

		return values;
	}

	/**
	 * Builds a MenuItem from the cursor's current row, reading every column by Column.index, so
	 * the cursor must return columns in enum order. MINI_APP_TYPE picks the app class: 1 pop-out,
	 * 2 notification, 3 persistent, 4 standalone, 6 home. An IllegalStateException from the cursor
	 * is reported, and the partly filled record is still returned.
	 */
	private MenuItem fromCursor(Cursor cursor)
	{
		MenuItem miniAppRecord = new MenuItem();

		try
		{
			int appType = cursor.getInt(Column.MINI_APP_TYPE.index);

			// Instantiate the proper miniapp type
			switch (appType)
			{
				case 1:	miniAppRecord.app = new ZentaniaPopOutMiniApp();				break;
				case 2:	miniAppRecord.app = new ZentaniaNotificationMiniApp();	break;
				case 3:	miniAppRecord.app = new ZentaniaPersistentMiniApp();			break;
				case 4:	miniAppRecord.app = new ZentaniaStandaloneMiniApp();		break;
				case 6:	miniAppRecord.app = new ZentaniaHomeMiniApp();				break;
				default:	ErrorReporter.reportException(context, new RuntimeException("imat - type: " + appType));
			}

			miniAppRecord.app.appType = appType;
			miniAppRecord.app.appId = cursor.getLong(Column.APP_ID.index);

			miniAppRecord.appId = cursor.getLong(Column.APP_ID.index);

			miniAppRecord.app.className = cursor.getString(Column.CLASS_NAME.index);
			miniAppRecord.app.icon = cursor.getBlob(Column.ICON.index);
			miniAppRecord.app.bubbleBackgroundColor = cursor.getInt(Column.BUBBLE_BACKGROUND_COLOR.index);

			// parse the mini app extras
			if (cursor.getBlob(Column.APP_DATA.index) != null)
			{
				Parcel parcel = Parcel.obtain();
				byte[] bytes = cursor.getBlob(Column.APP_DATA.index);
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the data position at the end of the bytes, so it is rewound to
				// 0 before readBundle.
				parcel.setDataPosition(0);
				miniAppRecord.app.extras = parcel.readBundle(context.getClassLoader());
				parcel.recycle();
			}

			try {
				String intentString = cursor.getString(Column.CONTENT_INTENT.index);
				miniAppRecord.app.contentIntent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);

				// Clear the default action parseUri supplies when the stored URI has none
				if (!intentString.contains(";action="))
					miniAppRecord.app.contentIntent.setAction(null);
			}
			catch (URISyntaxException e) { throw new ZentaniaException("Error reading content intent from db", e); }

			miniAppRecord.app.packageName = cursor.getString(Column.PACKAGE_NAME.index);
			miniAppRecord.app.notificationBadgeNumber = cursor.getInt(Column.NOTIFICATION_BADGE_NUM.index);
			miniAppRecord.app.contentTitle = cursor.getString(Column.CONTENT_TITLE.index);
			miniAppRecord.app.contentText = cursor.getString(Column.CONTENT_TEXT.index);
			miniAppRecord.app.notificationText = cursor.getString(Column.NOTIFICATION_TEXT.index);

			// date
			long date = cursor.getLong(Column.DATE_WHEN.index);
			// A stored 0 counts as no date and leaves when null.
			if (date != 0)	miniAppRecord.app.when = new Date(date);

			miniAppRecord.app.notificationDefaults = cursor.getInt(Column.LED_ARGB.index);
			miniAppRecord.app.notificationFlags = cursor.getInt(Column.LED_OFF_MS.index);
			miniAppRecord.app.notificationPriority = cursor.getInt(Column.LED_ON_MS.index);

			if (cursor.getString(Column.SOUND.index) != null)
				miniAppRecord.app.soundUri = Uri.parse(cursor.getString(Column.SOUND.index));

			miniAppRecord.app.vibrationPattern = stringToLongs(cursor.getString(Column.VIBRATE.index));
			miniAppRecord.app.ledColor = cursor.getInt(Column.NOTIFICATION_ID.index);

			// Track first and last seen date
			miniAppRecord.startDate = new Date(cursor.getLong(Column.DATE_ADDED.index));
			miniAppRecord.endDate = new Date(cursor.getLong(Column.DATE_LAST_NOTIFIED.index));

			// The booleans were written as 1 or 0, and any non-zero value reads back as true.
			miniAppRecord.app.autoCancel = cursor.getInt(Column.IS_VISIBLE_ON_FULL_SCREEN.index) != 0;
			miniAppRecord.app.dismissible = cursor.getInt(Column.IS_DISMISSIBLE.index) != 0;

			// Filter list
			if (cursor.getString(Column.FILTERS.index) != null)
			{
				// The stored type picks the list subclass, with FilterList itself as the fallback
				// for unknown values. The raw type is kept on the object either way.
				int type = cursor.getInt(Column.FILTER_LIST_TYPE.index);
				switch(type)
				{
					case FilterList.FilterListType.WHITE_LIST:	miniAppRecord.app.filterList = new ZentaniaApplicationFilterList.WhiteList();
					break;
					case FilterList.FilterListType.BLACK_LIST:	miniAppRecord.app.filterList = new ZentaniaApplicationFilterList.BlackList();
					break;
					case FilterList.FilterListType.URL_WHITE_LIST:	miniAppRecord.app.filterList = new UrlWhiteList();
					break;
					case FilterList.FilterListType.URL_BLACK_LIST:	miniAppRecord.app.filterList = new UrlBlackList();
					break;
					default:																		miniAppRecord.app.filterList = new FilterList();
					break;
				}

				miniAppRecord.app.filterList.filterType = type;
				miniAppRecord.app.filterList.filters = stringToList(cursor.getString(Column.FILTERS.index));
			}
		}

		catch (IllegalStateException e) { ErrorReporter.reportException(context, e); }

		return miniAppRecord;
	}

	/**
	 * Joins with commas and no trailing separator, so {0, 250, 500} gives "0,250,500". Null gives
	 * null, and an empty array gives an empty string.
	 */
	private String longsToString(long[] longs)
	{
		String result = null;

		if (longs != null)
		{
			result = "";
			for(int i = 0; i < longs.length; i++)
			{
				result += longs[i];

				if(i < (longs.length - 1))
					result += ",";
			}
		}

		return result;
	}

	private String listToString(ArrayList<String> strings)
	{
		String result = null;

		if (strings != null)
		{
			result = "";
			for(int i = 0; i < strings.size(); i++)
			{
				result += strings.get(i);

				if(i < (strings.size() - 1))
					result += ",";
			}
		}

		return result;
	}

	/**
	 * Reverses longsToString, so "0,250,500" gives {0, 250, 500} and null gives null. A part that
	 * is not a number makes Long.parseLong throw NumberFormatException.
	 */
	long[] stringToLongs(String s)
	{
		long longs[] = null;

		if (s != null)
		{
			// "" is an empty pattern, which split would give as one empty part.
			String[] strings = s.isEmpty() ? new String[0] : s.split(",");
			longs = new long[strings.length];

			for(int i=0; i < strings.length; i++)
				longs[i] = Long.parseLong(strings[i]);
		}

		return longs;
	}

	/**
	 * Splits on commas, so "a,b" gives [a, b]. String.split drops trailing empty parts, and ""
	 * gives a list holding one empty string.
	 */
	ArrayList<String> stringToList(String s)
	{
		ArrayList<String> strings = null;

		if (s != null)
		{
			strings = new ArrayList<String>(Arrays.asList(s.split(",")));
		}

		return strings;
	}

	void logInfo(String message) {
		Utils.logMessage("<311>", message);
	}

	static void logWarning(String message) {
		Utils.logEvent("<311>", message);
	}

	static void logError(String message, Throwable exception) {
		Utils.logExceptionWithTag("<311>", message, exception);
	}
}
