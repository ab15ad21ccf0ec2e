/*
 * Keeps one row per app id in the SQLite table thirdparty_push, reached through a shared DbHelper,
 * and converts between those rows and OsInfo objects. The app id, token, third-party app id, key
 * and token are stored through AppIdCodec encoding, while osname and flag stay plain; lookups,
 * updates and deletes encode the app id the same way so it matches the stored text. Every method
 * that opens the database holds the object's monitor and a lock on DbHelper.class, and closes the
 * database before returning. The string insert and the token and flag updaters read the current
 * row with getOsByAppid, then write it back through insert or updateOS.
 */
package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cmcc.aoe.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ThirdpartyOsDao {
    private static ThirdpartyOsDao instance;
    private static Context appContext;
    private DbHelper dbHelper;

    private ThirdpartyOsDao(Context context) {
        dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    public static ThirdpartyOsDao getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (ThirdpartyOsDao.class) {
                if (instance == null) {
                    // The double check lets later calls skip the lock; only the first caller's
                    // context is used to build the DbHelper.
                    instance = new ThirdpartyOsDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which reports -1 when SQLite rejects the row;
     * if an exception is thrown instead, the result stays 0.
     */
    public synchronized long insert(OsInfo os) {
        synchronized (DbHelper.class) {
            SQLiteDatabase db = null;
            long rowid = 0;
            try {
                db = dbHelper.getWritableDatabase();
                rowid = db.insert("thirdparty_push",null, encryptedOS(os));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
               close(db);
            }
            return rowid;
        }
    }

    /**
     * 根据appid check是否已有该os
     */
    public synchronized void insert(String osname,String appid,String token,String tpappid,String tpappkey,String tptoken){
        // The nested calls below re-enter both monitors, which Java allows for the thread already
        // holding them. A new row starts with flag -1, while an existing row keeps its stored flag
        // because no setter here touches it.
        synchronized (DbHelper.class) {
        	OsInfo oldApp = getOsByAppid(appid);
        	if (oldApp == null){
        		insert(new OsInfo(osname, appid, token, tpappid, tpappkey, tptoken , -1));
        	}
        	else{
        		oldApp.setOsName(osname);
        		oldApp.setAppId(appid);
            	oldApp.setToken(token);
            	oldApp.setTpAppId(tpappid);
            	oldApp.setTpAppKey(tpappkey);
            	oldApp.setTpToken(tptoken);
            	updateOS(oldApp);
        	}
        }
    }

    /**
     * Matches rows by the encoded app id and returns the number of updated rows, or -1 when the
     * app id is empty or an exception is caught, for instance when os is null.
     */
    public synchronized int updateOS(OsInfo os) {
        int res = -1;
        synchronized (DbHelper.class) {
            SQLiteDatabase db = null;
            try {
            	String appid = os.getAppId();
                if (!TextUtils.isEmpty(appid)) {
                	String name = AppIdCodec.encode(appid);
                    String whereClause = "appid=?";
                    String[] whereArgs = new String[] { name };
                    db = dbHelper.getWritableDatabase();
                    res = db.update("thirdparty_push",encryptedOS(os), whereClause, whereArgs);
                }
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
                close(db);
            }
        }
        return res;
    }
    
    /**
     * Only a non-empty token that differs from the stored third-party token is written, and then
     * the flag is reset to -1; otherwise the row is rewritten unchanged. With no row, null reaches
     * updateOS, which returns -1.
     */
    public synchronized int updateOsToken(String appid , String token){
    	OsInfo oinfo = getOsByAppid(appid);
    	if (oinfo != null){
    		if (!TextUtils.isEmpty(token) && !token.equals(oinfo.getTpToken())){
    			oinfo.setTpToken(token);
    			oinfo.setFlag(-1);
    			Log.showTestInfo("ThirdpartyOsDao", "update token and reset flag");
    		}
    	}
    	return updateOS(oinfo);
    }

    /**
     * Same steps as updateOsToken, but compares and replaces the plain token field instead of the
     * third-party token.
     */
    public synchronized int updateToken(String appid , String token){
    	OsInfo oinfo = getOsByAppid(appid);
    	if (oinfo != null){
    		if (!TextUtils.isEmpty(token) && !token.equals(oinfo.getToken())){
    			oinfo.setToken(token);
    			oinfo.setFlag(-1);
    		}
    	}
    	return updateOS(oinfo);
    }
    
    /**
     * Overwrites the flag without comparing; with no row for the app id the result is -1 from
     * updateOS.
     */
    public synchronized int updateFlag(String appid , int flag){
    	OsInfo oinfo = getOsByAppid(appid);
    	if (oinfo != null){
    		oinfo.setFlag(flag);
    	}
    	return updateOS(oinfo);
    }

    /**
     * Returns the first matching row decoded into an OsInfo, or null when none matches or the
     * query fails; matching relies on AppIdCodec.encode giving the same text for the same app id
     * as when the row was written.
     */
    public synchronized OsInfo getOsByAppid(String appid) {
    	OsInfo oinfo = null;
        synchronized (DbHelper.class) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                String[] projection = new String[] { BaseColumns._ID ,"osname" ,"appid",
                		"token","tpappid","tpappkey",
                		"tptoken","flag"};
                String selection = "appid=?";
                String [] selectionArg = new String[]{ AppIdCodec.encode(appid) };
                db = dbHelper.getReadableDatabase();
                cursor = db.query("thirdparty_push", 
                					projection, selection, selectionArg, null, null, null);
                if (cursor.moveToFirst()) {
                	oinfo = decryptedOs(cursor);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                 close(db, cursor);
            }

        }
        return oinfo;
    }

    /**
     * Reads every column of every row; if an exception stops the loop, rows decoded before it are
     * still returned, and a failure before the loop gives an empty list.
     */
    public List<OsInfo> getAllOs() {
        List<OsInfo> regs = new ArrayList<OsInfo>();
        synchronized (this) {
            synchronized (DbHelper.class) {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = dbHelper.getReadableDatabase();
                    cursor = db.query("thirdparty_push", null, null,
                            null, null, null, null);
                    while (cursor.moveToNext()) {
                    	OsInfo app = decryptedOs(cursor);
                        regs.add(app);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                   close(db,cursor);
                }
            }
        }
        return regs;
    }

    /**
     * Failures are only printed, so callers get no sign whether a row was removed.
     */
    public synchronized void delOsByAppid(String appid) {
        SQLiteDatabase db = null;
        synchronized (DbHelper.class) {
            try {
                db = dbHelper.getWritableDatabase();
                String whereClause = "appid=?";
                String name = AppIdCodec.encode(appid);
                String[] whereArgs = new String[] { name };
                db.delete("thirdparty_push", whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(db);
            }
        }
    }

    public ContentValues encryptedOS (OsInfo os){
        ContentValues values = new ContentValues();
        values.put("osname", os.getOsName());
        AppIdCodec.putEncoded(values, "appid", os.getAppId());
        AppIdCodec.putEncoded(values, "token", os.getToken());
        AppIdCodec.putEncoded(values, "tpappid", os.getTpAppId());
        AppIdCodec.putEncoded(values, "tpappkey", os.getTpAppKey());
        AppIdCodec.putEncoded(values, "tptoken", os.getTpToken());
        values.put("flag", os.getFlag());
        return values;
    }

    /**
     * Reads the cursor's current row by column name, so the query must include every column read
     * here; each encoded field goes back through AppIdCodec.decode.
     */
    public OsInfo decryptedOs (Cursor cursor){
        if (cursor == null){
            return null;
        }
        OsInfo os = new OsInfo();
        os.setOsName(cursor.getString(cursor.getColumnIndex("osname")));
        os.setAppId(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("appid"))));
        os.setToken(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("token"))));
        os.setTpAppId(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("tpappid"))));
        os.setTpAppKey(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("tpappkey"))));
        os.setTpToken(AppIdCodec.decode(cursor.getString(cursor.getColumnIndex("tptoken"))));
        os.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
        return os;
    }

    public void close(SQLiteDatabase db){
        try {
            if (db != null && db.isOpen()){
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor is closed first and the database in the finally block, so the database still
     * closes if closing the cursor throws.
     */
    public void close(SQLiteDatabase db , Cursor cursor){
        try {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            close(db);
        }
    }

}
