/*
 * Reads and writes the versions table through one process-wide instance that gets its database
 * from DbHelper. Every public operation takes the DbHelper.class lock, and all but saveVersions
 * take this instance's monitor first, so work here is serialized with the other DAOs that lock the
 * same class. Each operation opens the database, does its work, then closes the cursor and
 * database in a finally block. Errors are swallowed or printed, so callers see null, an empty list
 * or no change instead of an exception. App ids pass through AppIdCodec on the way in and out,
 * while package names are stored as given.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcc.aoe.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AoeVersionDao {
	private static AoeVersionDao instance;
	/**
	 * Static so getDatabase can rebuild it from appContext when it is null; deleteByPkgName and
	 * saveVersions use it directly.
	 */
	private static DbHelper dbHelper;
	private static Context appContext = null;
	
	/**
	 * Double-checked lazy creation: only the first call's context is used, and contexts passed
	 * later are ignored.
	 */
	public static AoeVersionDao getInstance(Context context){
		if(instance == null){
			synchronized(AoeVersionDao.class){
				if(instance == null){
					instance = new AoeVersionDao(context);
				}
			}
		}
		return instance;
	}
	
	private AoeVersionDao(Context context){
		appContext = context.getApplicationContext();
		dbHelper = DbHelper.getInstance(context);
	}
	
	private SQLiteDatabase getDatabase(){
		if(dbHelper == null){
			dbHelper = DbHelper.getInstance(appContext);
		}
		return dbHelper.getWritableDatabase();
	}
	
	/**
	 * Index order here must match the fixed indices read in cursorToVersion, from 1 for version
	 * through 6 for aoe_config.
	 */
	private static final String[] columns = {
		"_id", // 0
		"version", // 1
		"pkg_name", // 2
		"appid", // 3
		"service_name", // 4
		"add_time", // 5
		"aoe_config" // 6
	};
	
	/**
	 * Returns the first row for the encoded app id after sorting by version descending, then
	 * add_time ascending. With rows at versions 2 and 3, the version-3 row wins. Returns null when
	 * no row matches or the query fails.
	 */
	public synchronized AoeVersion getByAppId(String appId){
		synchronized (DbHelper.class) {
			Cursor cursor = null;
			AoeVersion version = null;
			SQLiteDatabase database = null;
			try {
				database = getDatabase();
				cursor = database.query(
						"versions", 
						columns,
						"appid=?", 
						new String[] {AppIdCodec.encode(appId)},
						null, 
						null, 
						"version desc  ,add_time asc");
				if (cursor.moveToFirst()) {
					version = cursorToVersion(cursor);
				}
			} catch (Exception e) {
			} finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return version;
		}
	}
	
	public synchronized void deleteByPkgName(String pkgName){
		synchronized (DbHelper.class) {			
			SQLiteDatabase database = null;
			try {
				database = dbHelper.getWritableDatabase();
				database.delete(
						"versions", 
						"pkg_name=?",
						new String[] {pkgName});
			} catch (Exception e) {
			} finally {
				closeDatabase(database);
			}
		}
	}
	
	/**
	 * Replaces the whole table in one transaction: all rows are deleted, then each item is
	 * inserted. If any step throws, including the RuntimeException from toContentValues when
	 * aoeConfig is empty, setTransactionSuccessful is skipped and endTransaction rolls back, so
	 * the old rows stay. A null or empty list leaves the table untouched.
	 */
	public void saveVersions(List<AoeVersion> aoeVersions) {
		synchronized (DbHelper.class) {
			if (aoeVersions != null && aoeVersions.size() > 0) {
				SQLiteDatabase database = null;
				try {
					database = dbHelper.getWritableDatabase();
					database.beginTransaction();
					// 插入之前先清空versions表
					database.delete(
							"versions", 
							null, 
							null);
					for (AoeVersion aoeVersion : aoeVersions) {
						database.insert(
								"versions", 
								null, 
								toContentValues(aoeVersion));
					}
					// 设置事务标志为成功，当结束事务时就会提交事务
					database.setTransactionSuccessful(); 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (database != null){
						database.endTransaction(); // 结束事务
					}
					closeDatabase(database);
				}
			}
		}
	}
	
	/**
	 * Works like getByAppId, but matches the raw package name and breaks version ties by appid
	 * ascending.
	 */
	public synchronized AoeVersion getByPkgName(String pkgName) {
		synchronized (DbHelper.class) {
			Cursor cursor = null;
			AoeVersion version = null;
			SQLiteDatabase database = null;
			try {
				database = getDatabase();
				cursor = database.query(
						"versions",
						columns,
						"pkg_name=?",
						new String[] { pkgName },
						null, 
						null,
						"version desc  ,appid asc");
				if (cursor.moveToFirst()) {
					version = cursorToVersion(cursor);
				}
			} catch (Exception e) {
			} finally {
				closeCursor(cursor);
				closeDatabase(database);
			}
			return version;
		}
	}
	
	// 查询存储的版本信息
	public List<AoeVersion> queryVersions(boolean updateOnWifi) {
		// When updateOnWifi is true this selects rows whose aoe_config is 0, and when false those
		// with 1. Results come highest version first, and a failure part way returns the rows read
		// so far.
		synchronized (this) {
			synchronized (DbHelper.class) {
				String selection = "aoe_config = 0"; 
				if (!updateOnWifi) {
					selection = "aoe_config = 1";
				}
				List<AoeVersion> aoeVersions = new ArrayList<AoeVersion>();
				Cursor cursor = null;
				SQLiteDatabase database = null;
				try {
					database = getDatabase();
					cursor = database
							.query("versions", columns,
									selection, null, null, null,
									"version desc ,add_time asc");
					while (cursor.moveToNext()) {
						AoeVersion version = cursorToVersion(cursor);
						Log.showTestInfo("AoeVersionDao", "=appver===" + version.getPkgName());
						aoeVersions.add(version);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					closeCursor(cursor);
					closeDatabase(database);
				}
				return aoeVersions;
			}
		}
	}

	protected void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void closeDatabase(SQLiteDatabase database) {
		if (database != null && database.isOpen()) {
			try {
				database.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Throws RuntimeException when aoeConfig is null or empty, so every row built here carries a
	 * config value.
	 */
	public ContentValues toContentValues(AoeVersion aoeVersion) {
		ContentValues values = new ContentValues();
		values.put("version", aoeVersion.getVersion());
		values.put("pkg_name", aoeVersion.getPkgName());
		AppIdCodec.putEncoded(values, "appid", aoeVersion.getAppId());
		values.put("service_name", aoeVersion.getServiceName());
		values.put("add_time", aoeVersion.getAddTime());
		if(TextUtils.isEmpty(aoeVersion.getAoeConfig())){
			Log.showTestInfo("AoeVersionDao", "===warn===aoever null");
			throw new RuntimeException("aoe conifg must set");
		}else{
			values.put("aoe_config", aoeVersion.getAoeConfig());
		}
		
		return values;
	}

	public AoeVersion cursorToVersion(Cursor cursor) {
		if (cursor == null)
			return null;
		AoeVersion aoeVersion = new AoeVersion();
		aoeVersion.setVersion(cursor.getString(1));
		aoeVersion.setPkgName(cursor.getString(2));
		aoeVersion.setAppId(AppIdCodec.decode(cursor.getString(3)));
		aoeVersion.setServiceName(cursor.getString(4));
		aoeVersion.setAddTime(cursor.getString(5));
		aoeVersion.setAoeConfig(cursor.getString(6));
		return aoeVersion;
	}

}
