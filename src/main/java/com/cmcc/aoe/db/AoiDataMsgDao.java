/*
 * Stores messages in the aoi_msg table through one shared instance. The table is capped at
 * maxRecords rows by clearing it completely once it is full, rather than by trimming old rows.
 * insertMsg checks the count through isFull and count2 before writing. Each DAO method takes this
 * instance's monitor and then the DbHelper.class lock, and reentrancy lets insertMsg call isFull
 * while holding both. Every operation closes its database and cursor in finally and swallows
 * exceptions, returning 0, an empty list or partial results.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cmcc.aoe.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储应用与服务之间透传消息队列的数据库处理
 * 
 * 如果表中的数据已经达到3000条，丢弃所有老消息
 * 
 */
public class AoiDataMsgDao {
	private static AoiDataMsgDao instance;
	private DbHelper dbHelper;
	
	private AoiDataMsgDao(Context appContext){
		// Uses the application context, so the helper is not tied to the caller's lifecycle.
		dbHelper = DbHelper.getInstance(appContext.getApplicationContext());
	}
	
	public static AoiDataMsgDao getInstance(Context appContext){
		if(instance == null){
			synchronized(AoiDataMsgDao.class){
				if(instance == null){
					instance = new AoiDataMsgDao(appContext);
				}
			}
		}
		return instance;
	}
	
	// 表记录的最大条数：3000
	private final int maxRecords = 3000;
	
	/**
	 * Worked case: with 2999 rows the message is inserted plainly, giving 3000. The next call sees
	 * isFull true, then deletes all rows and inserts inside one transaction, leaving only that
	 * message. Returns the new row id, 0 when an exception is caught, or -1 when insert itself
	 * reports failure.
	 */
	public synchronized long insertMsg(AoiDataMsg msg){
		synchronized (DbHelper.class) {
			long id = 0L;
			SQLiteDatabase database = null;
			try{
				// 执行插入操作之前，查询一下该表的当前记录数，如果已有的记录数满了，则删除整个表的记录
				boolean isFull = isFull();
				if(isFull){
					Log.showTestInfo("AoiDataMsgDao info-->", "Table AoiDataMsg has more " + maxRecords +" records.");
					database = dbHelper.getWritableDatabase();
					database.beginTransaction();
					// 先清空整个表
					database.delete("aoi_msg", null, null);
					// 插入新消息
					id = database.insert("aoi_msg", null, toContentValues(msg));
					database.setTransactionSuccessful();
					database.endTransaction(); // 结束事务
				}else{
					database = dbHelper.getWritableDatabase();
					id = database.insert("aoi_msg", null, toContentValues(msg));
				}
			} catch (Exception e) {
			}finally{
				closeDatabase(database);
			}
			return id;
		}
	}
	
	/**
	 * Matches on the encoded app id and returns rows in the table's natural order, since no
	 * orderBy is given; rows read before a failure are still returned.
	 */
	public List<AoiDataMsg> getMsgsByAppId(String appId){
		synchronized (this) {
			synchronized (DbHelper.class) {
				List<AoiDataMsg> aoiMsgs = new ArrayList<AoiDataMsg>();
				String[] columns = { "_id", "appid", "type",
						"cont", "msgid", "taskid", "msg_seq",
						"push_type", "push_property" };
				String[] selectionArgs = { AppIdCodec.encode(appId) };
				SQLiteDatabase database = null;
				Cursor cursor = null;
				try {
					database = dbHelper.getReadableDatabase();
					cursor = database.query(
							"aoi_msg", 
							columns,
							"appid=?", 
							selectionArgs, 
							null, 
							null, 
							null);
					while(cursor.moveToNext()){
						AoiDataMsg aoiDataMsg = cursorToMsg(cursor);
						aoiMsgs.add(aoiDataMsg);
					}
				} catch (Exception e) {
				}finally{
					closeDatabaseAndCursor(database, cursor);
				}
				return aoiMsgs;
			}
		}
	}
	
	/**
	 * Returns the number of rows removed, or 0 when none match or the delete throws. The msgid is
	 * matched as stored, without AppIdCodec.
	 */
	public synchronized int deleteByMsgId(String msgid){
		synchronized (DbHelper.class) {
			String[] whereArgs = { msgid };
			SQLiteDatabase database = null;
			try{
				database = dbHelper.getWritableDatabase();
				return database.delete("aoi_msg", "msgid=?", whereArgs);
			} catch (Exception e) {
			}finally{
				closeDatabase(database);
			}
			return 0;
		}
	}
	
	public synchronized int deleteByAppId(String appid){
		synchronized (DbHelper.class) {
			String[] whereArgs = { AppIdCodec.encode(appid) };
			SQLiteDatabase database = null;
			try{
				database = dbHelper.getWritableDatabase();
				return database.delete("aoi_msg", "appid=?", whereArgs);
			} catch (Exception e) {
			}finally{
				closeDatabase(database);
			}
			return 0;
		}
	}
	
	/**
	 * Both conditions must hold; only the app id is encoded, and type is compared raw.
	 */
	public synchronized int deleteByAppIdAndType(String appid, String type){
		synchronized (DbHelper.class) {
			String[] whereArgs = { AppIdCodec.encode(appid), type };
			SQLiteDatabase database = null;
			try{
				database = dbHelper.getWritableDatabase();
				return database.delete("aoi_msg", "appid=? and type=?", whereArgs);
			} catch (Exception e) {
			}finally{
				closeDatabase(database);
			}
			return 0;
		}
	}
	
	public synchronized void deleteAll(){
		synchronized (DbHelper.class) {
			SQLiteDatabase database = null;
			try{
				database = dbHelper.getWritableDatabase();
				database.delete("aoi_msg", "", null);
			} catch (Exception e) {
			}finally{
				closeDatabase(database);
			}
		}
	}
	
	/**
	 * True at 3000 or more rows. A failed count reads as 0, so a failing count never triggers the
	 * clear.
	 */
	public synchronized boolean isFull(){
		return count2()>=maxRecords;
	}

	
	public synchronized long count2(){
		synchronized (DbHelper.class) {
			String sql = "select count(*) from aoi_msg";
			SQLiteDatabase database = null;
			Cursor cursor = null;
			long count = 0;
			try{
				database = dbHelper.getReadableDatabase();
				// count(*) always yields exactly one row, so the result of moveToFirst is not
				// checked.
				cursor = database.rawQuery(sql, null);
				cursor.moveToFirst();
				count = cursor.getLong(0);
			} catch (Exception e) {
			}finally{
				closeDatabaseAndCursor(database, cursor);
			}
			return count;
		}
	}
	
	public ContentValues toContentValues(AoiDataMsg aoiDataMsg){
		ContentValues values = new ContentValues();
		AppIdCodec.putEncoded(values, "appid", aoiDataMsg.getAppId());
		values.put("type", aoiDataMsg.getType());
		values.put("cont", aoiDataMsg.getContent());
		values.put("msgid", aoiDataMsg.getMsgId());
		values.put("taskid", aoiDataMsg.getTaskId());
		values.put("msg_seq", aoiDataMsg.getMsgSeq());
		values.put("push_type", aoiDataMsg.getPushType());
		values.put("push_property", aoiDataMsg.getPushProperty());
		return values;
	}
	
	/**
	 * Looks columns up by name, so it works with any query that selects these columns, in any
	 * order. The appid is decoded to reverse toContentValues.
	 */
	public AoiDataMsg cursorToMsg(Cursor cursor){
		if(cursor == null){
			return null;
		}
		AoiDataMsg aoiDataMsg = new AoiDataMsg();
		aoiDataMsg.setAppId(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("appid"))));
		aoiDataMsg.setType(cursor.getString(cursor.getColumnIndex("type")));
		aoiDataMsg.setContent(cursor.getBlob(cursor.getColumnIndex("cont")));
		aoiDataMsg.setMsgId(cursor.getString(cursor.getColumnIndex("msgid")));
		aoiDataMsg.setTaskId(cursor.getString(cursor.getColumnIndex("taskid")));
		aoiDataMsg.setMsgSeq(cursor.getString(cursor.getColumnIndex("msg_seq")));
		aoiDataMsg.setPushType(cursor.getString(cursor.getColumnIndex("push_type")));
		aoiDataMsg.setPushProperty(cursor.getString(cursor.getColumnIndex("push_property")));
		return aoiDataMsg;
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
	 * The cursor is closed first, and the finally closes the database even if closing the cursor
	 * throws.
	 */
	public void closeDatabaseAndCursor(SQLiteDatabase database, Cursor cursor){
		try{
			if(cursor!=null&&!cursor.isClosed()){
				cursor.close();
			}
		}catch(Exception e){
		}finally{
			closeDatabase(database);
		}
	}
}
