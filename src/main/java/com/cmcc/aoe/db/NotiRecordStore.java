/*
 * Records each delivered NOTI by its seq in "noti_records" with the time it came. insert replaces
 * any row with the same seq, find returns that row or null, and cleanup deletes rows whose
 * timestamp, read as an integer, is older than now minus KEEP_MILLIS. Every call holds the
 * DbHelper.class lock.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The NOTIs delivered in the last KEEP_MILLIS, so that one the gateway sends again is known.
 */
public class NotiRecordStore {

	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
	 */
	static final long KEEP_MILLIS = 7 * 24 * 60 * 60 * 1000L;

	private static NotiRecordStore instance;
	private final DbHelper dbHelper;

	private NotiRecordStore(Context context) {
		dbHelper = DbHelper.getInstance(context);
	}

	public static synchronized NotiRecordStore getInstance(Context context) {
		if (instance == null) {
			instance = new NotiRecordStore(context);
		}
		return instance;
	}

	public NotiRecord find(String seq) {
		synchronized (DbHelper.class) {
			Cursor cursor = dbHelper.getReadableDatabase().query("noti_records", new String[] {"timestamp"}, "seq=?",
					new String[] {String.valueOf(seq)}, null, null, null);
			try {
				// The timestamp comes back as the stored text; no row gives null.
				return cursor.moveToFirst() ? new NotiRecord(seq, cursor.getString(0)) : null;
			} finally {
				cursor.close();
			}
		}
	}

	public void insert(NotiRecord record) {
		ContentValues values = new ContentValues();
		values.put("seq", String.valueOf(record.getSeq()));
		// cleanup expects milliseconds since the epoch written as digits.
		values.put("timestamp", record.getTimestamp());
		synchronized (DbHelper.class) {
			// Replacing on the same seq refreshes its timestamp and keeps one row per seq.
			dbHelper.getWritableDatabase().insertWithOnConflict("noti_records", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Drops the records older than KEEP_MILLIS.
	 */
	public void cleanup() {
		// At now = 1,000,000,000,000 the cutoff is 999,395,200,000, and rows with smaller
		// timestamps go.
		String oldest = String.valueOf(System.currentTimeMillis() - KEEP_MILLIS);
		synchronized (DbHelper.class) {
			// SQLite casts non-numeric text to 0, so such a row is always older than the cutoff
			// and is deleted.
			dbHelper.getWritableDatabase().delete("noti_records", "CAST(timestamp AS INTEGER) < ?", new String[] {oldest});
		}
	}
}
