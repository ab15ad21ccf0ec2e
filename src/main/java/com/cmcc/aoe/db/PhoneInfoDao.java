/*
 * Inserts and lists rows of the phone_info table through one shared instance backed by DbHelper.
 * Both operations take this instance's monitor and then the DbHelper.class lock, and close what
 * they opened in finally. Errors are printed and yield 0 or whatever rows were already read.
 * toContentValues and cursorToPhoneInfo mirror each other: every string field goes through
 * AppIdCodec in both directions.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PhoneInfoDao {
	private static PhoneInfoDao instance;
	private static Context appContext;
	private DbHelper dbHelper;
	
	private PhoneInfoDao(Context context){
		dbHelper = DbHelper.getInstance(context.getApplicationContext());
	}
	/**
	 * Refreshes appContext on every call, but the instance is built only once, from the first
	 * context.
	 */
	public static PhoneInfoDao getInstance(Context context){
		appContext = context.getApplicationContext();
		if(instance == null){
			synchronized (PhoneInfoDao.class) {
				if(instance == null){
					instance = new PhoneInfoDao(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns the new row id from insert, 0 when an exception is caught, or -1 when insert reports
	 * failure.
	 */
	public synchronized long insertPhoneInfo(PhoneInfo phoneInfo){
		synchronized (DbHelper.class) {
			SQLiteDatabase database = null;
			long id = 0;
			try{
				database = dbHelper.getWritableDatabase();
				id = database.insert("phone_info", null, toContentValues(phoneInfo));
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				closeDatabase(database);
			}
			return id;
		}
	}
	
	public List<PhoneInfo> getAllPhoneInfos(){
		synchronized (this) {
			synchronized (DbHelper.class) {
				List<PhoneInfo> phoneInfos = new ArrayList<PhoneInfo>();
				Cursor cursor = null;
				SQLiteDatabase database = null;
				try{
					database = dbHelper.getReadableDatabase();
					// Null columns selects every column, which cursorToPhoneInfo then reads by
					// name.
					cursor = database.query("phone_info", null, null, null, null, null, null);
					while(cursor.moveToNext()){
						phoneInfos.add(cursorToPhoneInfo(cursor));
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					closeDatabaseAndCursor(database, cursor);
				}
				return phoneInfos;
			}
		}
	}
	
	public ContentValues toContentValues(PhoneInfo phoneInfo){
		ContentValues values = new ContentValues();
		AppIdCodec.putEncoded(values, "appid", phoneInfo.getAppId());
		AppIdCodec.putEncoded(values, "openid", phoneInfo.getOpenId());
		AppIdCodec.putEncoded(values, "pkg_name", phoneInfo.getPkgName());
		AppIdCodec.putEncoded(values, "token", phoneInfo.getToken());
		values.put("flag", phoneInfo.getFlag());
		return values;
	}
	
	/**
	 * Each string column is decoded with AppIdCodec to match the encoding in toContentValues; flag
	 * is read as an int.
	 */
	public PhoneInfo cursorToPhoneInfo(Cursor cursor){
		if(cursor == null){
			return null;
		}
		PhoneInfo phoneInfo = new PhoneInfo();
		phoneInfo.setAppId(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("appid"))));
		phoneInfo.setOpenId(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("openid"))));
		phoneInfo.setPkgName(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("pkg_name"))));
		phoneInfo.setToken(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("token"))));
		phoneInfo.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		return phoneInfo;
	}
	
	public void closeDatabase(SQLiteDatabase database){
		try{
			if(database!=null && database.isOpen()){
				database.close();
			}
		}catch(Exception e){
		}
	}
	/**
	 * Closes the cursor before the database, and the finally still closes the database if closing
	 * the cursor throws.
	 */
	public void closeDatabaseAndCursor(SQLiteDatabase database, Cursor cursor){
		try{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}catch(Exception e){
		}finally{
			closeDatabase(database);
		}
		
	}
}
