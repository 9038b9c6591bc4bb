package com.torlabex.dgnotifyservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DGPollServiceDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "dgpollservice.sqlite";
	private static final int VERSION = 1;

	private static final String TABLE_ALARM = "alarm";
	private static final String COLUMN_ALARM_FUDI_ID = "fudi_id";
	private static final String COLUMN_ALARM_CHANNEL = "channel";
	private static final String COLUMN_ALARM_MOBILE_CONTEXT = "mobile_context";

	private static final String TABLE_RESOURCE = "resource";
	private static final String COLUMN_RESOURCE_INDEX = "resource_index";
	private static final String COLUMN_RESOURCE_VALUE = "resource_value";

	public DGPollServiceDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_ALARM + " (_id integer primary key autoincrement, "
				+ COLUMN_ALARM_FUDI_ID + " text, " + COLUMN_ALARM_CHANNEL + " text, " + COLUMN_ALARM_MOBILE_CONTEXT + " text)");
		db.execSQL("create table " + TABLE_RESOURCE + " (_id integer primary key autoincrement, "
				+ COLUMN_RESOURCE_INDEX + " integer, " + COLUMN_RESOURCE_VALUE + " integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insertAlarm(DGPollServiceAlarm alarm) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ALARM_FUDI_ID, alarm.getFudiId());
		cv.put(COLUMN_ALARM_CHANNEL, alarm.getChannel());
		cv.put(COLUMN_ALARM_MOBILE_CONTEXT, alarm.getMobileContext());
		return getWritableDatabase().insert(TABLE_ALARM, null, cv);
	}

	public DGPollServiceAlarmCursor querySpecificAlarm(DGPollServiceAlarm alarm) {
		Cursor cursor = getReadableDatabase().query(TABLE_ALARM, null,
				COLUMN_ALARM_FUDI_ID + " = ? and " + COLUMN_ALARM_CHANNEL + " = ? and " + COLUMN_ALARM_MOBILE_CONTEXT + " = ?",
				new String[] { alarm.getFudiId(), alarm.getChannel(), alarm.getMobileContext() }, null, null, null);
		return new DGPollServiceAlarmCursor(cursor);
	}

	public DGPollServiceAlarmCursor queryAlarms() {
		return new DGPollServiceAlarmCursor(getReadableDatabase().query(TABLE_ALARM, null, null, null, null, null, "_id asc"));
	}

	public int deleteAlarms() {
		return getWritableDatabase().delete(TABLE_ALARM, null, null);
	}

	public long insertResource(int index, int value) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_RESOURCE_INDEX, index);
		cv.put(COLUMN_RESOURCE_VALUE, value);
		return getWritableDatabase().insert(TABLE_RESOURCE, null, cv);
	}

	public DGPollServiceResourceCursor queryResources() {
		return new DGPollServiceResourceCursor(getReadableDatabase().query(TABLE_RESOURCE, null, null, null, null, null, COLUMN_RESOURCE_INDEX + " asc"));
	}

	public static class DGPollServiceAlarmCursor extends CursorWrapper {
		public DGPollServiceAlarmCursor(Cursor cursor) {
			super(cursor);
		}

		/** The alarm of the current row, or null when the cursor is off the rows. */
		public DGPollServiceAlarm getAlarm() {
			if (isBeforeFirst() || isAfterLast())
				return null;
			DGPollServiceAlarm alarm = new DGPollServiceAlarm();
			alarm.setFudiId(getString(getColumnIndex(COLUMN_ALARM_FUDI_ID)));
			alarm.setChannel(getString(getColumnIndex(COLUMN_ALARM_CHANNEL)));
			alarm.setMobileContext(getString(getColumnIndex(COLUMN_ALARM_MOBILE_CONTEXT)));
			return alarm;
		}
	}

	public static class DGPollServiceResourceCursor extends CursorWrapper {
		public DGPollServiceResourceCursor(Cursor cursor) {
			super(cursor);
		}

		/** The resource of the current row, or null when the cursor is off the rows. */
		public DGPollServiceResource getResource() {
			if (isBeforeFirst() || isAfterLast())
				return null;
			return new DGPollServiceResource(getInt(getColumnIndex(COLUMN_RESOURCE_INDEX)), getInt(getColumnIndex(COLUMN_RESOURCE_VALUE)));
		}
	}
}
