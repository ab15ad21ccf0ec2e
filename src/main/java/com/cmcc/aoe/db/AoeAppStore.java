/*
 * Keeps the registered apps in the shared database's "apps" table, one row per app id, and looks
 * rows up by encoding the given id the same way it was stored, then decoding every column read
 * back. All reads and writes hold the DbHelper.class lock, the same lock the other stores take, so
 * their database work never interleaves. It also reads from shared preferences whether REG should
 * still carry the full user agent.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cmcc.aoe.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered apps with their tokens; app ids, tokens and extras are stored encoded.
 */
public class AoeAppStore {

	/**
	 * One store per process, built on the first getInstance call; it keeps the application
	 * context, so holding it does not keep an activity alive.
	 */
	private static AoeAppStore instance;
	private final Context context;
	private final DbHelper dbHelper;

	private AoeAppStore(Context context) {
		this.context = context.getApplicationContext();
		dbHelper = DbHelper.getInstance(context);
	}

	public static synchronized AoeAppStore getInstance(Context context) {
		if (instance == null) {
			instance = new AoeAppStore(context);
		}
		return instance;
	}

	public AoeApp getByAppId(String appId) {
		// The argument is encoded because the column holds encoded ids, so a plain id would never
		// match; appid is UNIQUE, so at most one row comes back.
		List<AoeApp> apps = query("appid=?", new String[] {AppIdCodec.encode(appId)});
		return apps.isEmpty() ? null : apps.get(0);
	}

	public List<AoeApp> getAllApps() {
		return query(null, null);
	}

	public long insertApp(AoeApp app) {
		synchronized (DbHelper.class) {
			// Returns the new row id, or -1 when SQLite rejects the row, such as an app id that is
			// already stored under the UNIQUE appid column.
			return dbHelper.getWritableDatabase().insert("apps", null, toContentValues(app));
		}
	}

	public int updateApp(AoeApp app) {
		synchronized (DbHelper.class) {
			// Returns the number of rows changed; for an app id that is not stored this is 0 and
			// no row is added.
			return dbHelper.getWritableDatabase().update("apps", toContentValues(app), "appid=?",
					new String[] {AppIdCodec.encode(app.getAppId())});
		}
	}

	/**
	 * The full user agent goes with each REG until one was answered 200.
	 */
	public boolean isUaEnabled() {
		// Any stored value other than "1", including the "" default when nothing is set, keeps the
		// user agent on.
		return !"1".equals(SharedPreferencesUtils.getParam(context, SharedPreferencesUtils.SP_UA_INFO_STATE, ""));
	}

	private List<AoeApp> query(String selection, String[] args) {
		List<AoeApp> apps = new ArrayList<AoeApp>();
		synchronized (DbHelper.class) {
			// The column order here fixes the indexes 0 to 3 read below.
			Cursor cursor = dbHelper.getReadableDatabase().query("apps",
					new String[] {"appid", "pkg_name", "token", "extra"}, selection, args, null, null, null);
			try {
				while (cursor.moveToNext()) {
					AoeApp app = new AoeApp(AppIdCodec.decode(cursor.getString(0)), cursor.getString(1),
							AppIdCodec.decode(cursor.getString(2)));
					// A null column decodes to null, and text that is not encoded comes back
					// unchanged.
					app.setExtra(AppIdCodec.decode(cursor.getString(3)));
					apps.add(app);
				}
			} finally {
				cursor.close();
			}
		}
		return apps;
	}

	private static ContentValues toContentValues(AoeApp app) {
		ContentValues values = new ContentValues();
		// encode(null) gives null, so a missing id, token or extra is stored as SQL NULL.
		AppIdCodec.putEncoded(values, "appid", app.getAppId());
		values.put("pkg_name", app.getPkgName());
		AppIdCodec.putEncoded(values, "token", app.getToken());
		AppIdCodec.putEncoded(values, "extra", app.getExtra());
		return values;
	}
}
