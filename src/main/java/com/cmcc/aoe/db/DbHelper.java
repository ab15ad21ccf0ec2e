/*
 * Opens "aoe.db" at schema version 1 through SQLiteOpenHelper and creates its seven tables on
 * first use. One helper exists per process, built from the application context, so every store
 * shares it and its open connection. onUpgrade has no steps, so raising the version number alone
 * changes no table.
 */
package com.cmcc.aoe.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database. The DAOs and stores lock DbHelper.class around their use of it.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static DbHelper instance;

	private DbHelper(Context context) {
		super(context, "aoe.db", null, 1);
	}

	public static synchronized DbHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the helper from holding the caller's context.
			instance = new DbHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet, so a table added here does
		// not reach a database that was already created.
		db.execSQL("CREATE TABLE versions (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, pkg_name TEXT,"
				+ " appid TEXT, service_name TEXT, add_time TEXT, aoe_config TEXT)");
		db.execSQL("CREATE TABLE aoi_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT, type TEXT, cont BLOB,"
				+ " msgid TEXT, taskid TEXT, msg_seq TEXT, push_type TEXT, push_property TEXT)");
		db.execSQL("CREATE TABLE phone_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT, openid TEXT,"
				+ " pkg_name TEXT, token TEXT, flag INTEGER)");
		db.execSQL("CREATE TABLE thirdparty_push (_id INTEGER PRIMARY KEY AUTOINCREMENT, osname TEXT, appid TEXT,"
				+ " token TEXT, tpappid TEXT, tpappkey TEXT, tptoken TEXT, flag INTEGER)");
		// The UNIQUE appid is what keeps AoeAppStore at one row per app.
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT UNIQUE, pkg_name TEXT,"
				+ " token TEXT, extra TEXT)");
		// type as primary key gives the one-task-per-type rule AoeDbHelper relies on.
		db.execSQL("CREATE TABLE tasks (type TEXT PRIMARY KEY, appid TEXT, deadline TEXT, data BLOB)");
		// seq as primary key gives one record per NOTI; timestamp is text that NotiRecordStore
		// casts to an integer when cleaning up.
		db.execSQL("CREATE TABLE noti_records (seq TEXT PRIMARY KEY, timestamp TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
