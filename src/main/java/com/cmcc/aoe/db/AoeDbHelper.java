/*
 * Keeps the requests awaiting a gateway answer in the "tasks" table, whose primary key is type, so
 * at most one request of each type is stored. insertTask writes or replaces the row,
 * findTaskByType reads it back with its app id decoded, and deleteByType removes it; init empties
 * the table at start. Every call holds the DbHelper.class lock.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The pending requests (dnsreg, passkeyreg, reg, heart), one per type, each with the deadline of
 * its answer.
 */
public class AoeDbHelper {

	private static AoeDbHelper instance;
	private final DbHelper dbHelper;

	private AoeDbHelper(Context context) {
		dbHelper = DbHelper.getInstance(context);
	}

	public static synchronized AoeDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AoeDbHelper(context);
		}
		return instance;
	}

	/**
	 * Drops what a previous run left pending.
	 */
	public void init() {
		synchronized (DbHelper.class) {
			// A null where clause deletes every row.
			dbHelper.getWritableDatabase().delete("tasks", null, null);
		}
	}

	/**
	 * Replaces the pending task of the same type.
	 */
	public void insertTask(AoeTask task) {
		ContentValues values = new ContentValues();
		values.put("type", task.getType());
		AppIdCodec.putEncoded(values, "appid", task.getAppId());
		values.put("deadline", task.getDeadline());
		values.put("data", task.getData());
		synchronized (DbHelper.class) {
			// With CONFLICT_REPLACE, storing a second "reg" task replaces the first row, so only
			// the newer deadline and data remain.
			dbHelper.getWritableDatabase().insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public AoeTask findTaskByType(String type) {
		synchronized (DbHelper.class) {
			Cursor cursor = dbHelper.getReadableDatabase().query("tasks", new String[] {"appid", "deadline", "data"},
					"type=?", new String[] {type}, null, null, null);
			try {
				// No row of that type gives null, which callers must check.
				if (!cursor.moveToFirst()) {
					return null;
				}
				AoeTask task = new AoeTask();
				task.setType(type);
				task.setAppId(AppIdCodec.decode(cursor.getString(0)));
				// The deadline comes back as the stored text and is not parsed here.
				task.setDeadline(cursor.getString(1));
				task.setData(cursor.getBlob(2));
				return task;
			} finally {
				cursor.close();
			}
		}
	}

	public int deleteByType(String type) {
		synchronized (DbHelper.class) {
			// Returns 0 or 1, since type is the primary key.
			return dbHelper.getWritableDatabase().delete("tasks", "type=?", new String[] {type});
		}
	}
}
