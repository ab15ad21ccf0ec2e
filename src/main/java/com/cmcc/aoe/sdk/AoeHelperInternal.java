/*
 * Process-wide helper that owns an app's push token: it reads the app id from the manifest, keeps
 * the token encoded in the AoeApp store, and mirrors it to a properties file on external storage.
 * getToken reconciles the two copies, with the file copy winning when they differ. Each file sits
 * under the .AOE directory and is named after the hex form of the decoded app id, with that same
 * hex string as its only key. Methods touching these files synchronize on the singleton.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.db.AppIdCodec;
import com.cmcc.aoe.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * For Internal Use
 */
public class AoeHelperInternal {

    /**
     * Built once, when the singleton is created at class load, so it reflects the external storage
     * path at that moment.
     */
    private final String storageDir = Environment.getExternalStorageDirectory() + "/.AOE/";
    private final static AoeHelperInternal INSTANCE = new AoeHelperInternal();

    private AoeHelperInternal() {
    }

    public static AoeHelperInternal getInstance() {
        return INSTANCE;
    }

    /**
     * The broadcast is limited to this app's own package, so only its own receiver gets the
     * forced-rebind request.
     */
    public void startAOE(Context context) {
        Intent startIntent = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
        startIntent.putExtra("REBIND", "FORCE_APP_REBIND");
        startIntent.putExtra("debug_from", "===umcsend==");
        startIntent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){ //是否是3.1或以上 兼容前台切换大法
            startIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        context.sendBroadcast(startIntent);
        Log.showTestInfo("AoeHelperInternal","===keepalive aoe===");
    }

    /**
     * Returns "" when the manifest has no app id. With a stored token, the decoded value is
     * compared with the file copy and replaced by it when the file is non-empty and different.
     * Without one, the file copy is returned and a new store row is inserted, keyed by the first
     * app id when AoeUtil maps one and only when a version row exists for it.
     */
    public synchronized String getToken(Context context) {
        //token getToken()：获取第三方应用的token号码，token号码应该是唯一的，所以在各自第三方应用内部使用字符串就可以
        String appid = AoeUtil.getAppIdFromManifest(context);
        if (TextUtils.isEmpty(appid)) {
            return "";
        }
        String token = "";

        //aoeAPP的token
        AoeApp aoeApp = AoeAppStore.getInstance(context).getByAppId(appid);

        //先拿内置token
        if (aoeApp != null && !TextUtils.isEmpty(aoeApp.getToken())) {
            String fromDB = aoeApp.getToken();
            token = AppIdCodec.decode(fromDB);

            //然后拿sd里面的token
            String sd = getProperty(appid);
            // An empty or missing file keeps the database token; only a differing non-empty file
            // value overwrites the store, re-encoded.
            if (!TextUtils.isEmpty(sd) && !token.equals(sd)) {
                //更新备份在内部的token
                token = sd;
                aoeApp.setToken(AppIdCodec.encode(sd));
                AoeAppStore.getInstance(context).updateApp(aoeApp);
                Log.showTestInfo("AoeHelperInternal","updateApp");
            }
        } else {
            token = getProperty(appid);
            try {
                String firstAppid = AoeUtil.getFirstAppId(appid, context);

                // if null maybe it is first app( platform use )
                if (firstAppid != null) {
                    //之前的真正appid
                    appid = firstAppid;
                }

                AoeVersion aoeVersion = AoeVersionDao.getInstance(context).getByAppId(appid);

                if (aoeVersion != null) {
                    AoeApp app1 = new AoeApp(appid, aoeVersion.getPkgName(), AppIdCodec.encode(token));
                    app1.setExtra(firstAppid);
                    AoeAppStore.getInstance(context).insertApp(app1);
                    Log.showTestInfo("AoeHelperInternal","insertApp" + appid + ","+app1);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.showTestInfo("AoeHelperInternal","getToken error:" + token + "," + token);
            }

        }

        Log.showTestInfo("AoeHelperInternal","getToken:" + token);
        return token;

    }

    /**
     * Decodes the manifest value before returning it, and returns "" when the manifest has none.
     */
    public synchronized String getAppid(Context context) {
        String appid = AoeUtil.getAppIdFromManifest(context);
        if (!TextUtils.isEmpty(appid)) {

            return AppIdCodec.decode(appid);
        }
        return "";
    }

    /**
     * Key and value are both stored as hex of their decoded text; a decoded app id "12" gives the
     * file and key "3132". The file is recreated empty before loading, so the stored file ends up
     * with that single entry.
     */
    public synchronized void setProperty(String appId, String value) {
        Log.showTestInfo("AoeHelperInternal","===setProperty save token===");
        Properties prop = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fos = null;

        try {
            String key = string2HexString(AppIdCodec.decode(appId));
            String tValue = string2HexString(AppIdCodec.decode(value));
            File file = new File(storageDir + key);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }

            prop = new Properties();
            fileInputStream = new FileInputStream(storageDir + key);
            fos = new FileOutputStream(storageDir + key);
            prop.load(fileInputStream);
            prop.setProperty(key, tValue);
            prop.store(fos, null);
            fileInputStream.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo("AoeHelperInternal","setProperty error:" + appId + "," + appId);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Returns "" when the file is missing, the key is absent, or any step throws; otherwise it
     * hex-decodes the stored value.
     */
    public synchronized String getProperty(String appId) {
        Log.showTestInfo("AoeHelperInternal","===getProperty===");
        String value = "";
        Properties prop = null;
        FileInputStream fileInputStream = null;

        try {
            String key = string2HexString(AppIdCodec.decode(appId));
            File file = new File(storageDir + key);
            if (!file.exists()) {
                return "";
            }
            prop = new Properties();
            fileInputStream = new FileInputStream(storageDir + key);
            prop.load(fileInputStream);
            value = prop.getProperty(string2HexString(AppIdCodec.decode(appId)), "");
            value = hexString2String(value);
            fileInputStream.close();
        } catch (Exception e) {
            value = "";
            e.printStackTrace();
            Log.showTestInfo("AoeHelperInternal","getProperty error:" + appId + "," + appId);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return value == null ? "" : value;
    }

    public synchronized boolean isPropExists(String appId) {
        String key = string2HexString(AppIdCodec.decode(appId));
        File file = new File(storageDir + key);
        if (file.exists() && file.isFile() && file.canRead() && file.canWrite()) {
            if (file.exists() && file.isFile()) {
                file.delete();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * String to HexString.
     */
    public String string2HexString(String strPart) {
        // Each char becomes its hex code without padding, so "A1" gives "4131"; a char below 0x10
        // gives a single digit.
        StringBuffer hexString = new StringBuffer();
        synchronized (this) {
            for (int i = 0; i < strPart.length(); i++) {
                int ch = strPart.charAt(i);
                String strHex = Integer.toHexString(ch);
                hexString.append(strHex);
            }
        }
        return hexString.toString();

    }

    /**
     * HexString to String.
     */
    public String hexString2String(String name) {
        String retStr = "";
        synchronized (this) {
            // Reads fixed two-digit pairs, which matches string2HexString only for chars from 0x10
            // to 0xFF; an odd trailing digit is dropped.
            for (int i = 0; i < name.length() / 2; i++) {
                String sourceStr = name.substring(i * 2, i * 2 + 2);
                Integer temp = Integer.valueOf(sourceStr, 16);
                byte b = temp.byteValue();
                retStr += (char) b;
            }
        }
        return retStr;
    }

    /**
     * An empty token is never written to the file.
     */
    public synchronized void saveTokenInfo(String appId, String token) {
        if (!TextUtils.isEmpty(token)) {
            if (!isPropExists(appId)) {
                setProperty(appId, token);
                Log.showTestInfo("AoeHelperInternal","setProperty in sdcard/.AOE/" + appId);
            }
        }
    }

    /**
     * Saves the open id and then sends a phone-info event (type 72) carrying the app id, package,
     * open id and current token; an empty open id stops before anything is saved or sent.
     */
    public void onOpenIdCallback(Context context, String openid) {

        if (TextUtils.isEmpty(openid)) return;

        AoiPushSetting.PstSharedPreferences.saveOpenId(context, openid);

        Bundle bundle = new Bundle();
        bundle.putString("appid", AoeUtil.getAppIdFromManifest(context));

        bundle.putString("packageName", context.getPackageName());
        bundle.putString("openid", openid);
        // getToken may insert or update a store row as a side effect of building this event.
        bundle.putString("token", getToken(context));
        bundle.putInt("eventType",  AOEMessageType.AOE_MESSAGE_EVENT_PHONE_INFO);

        AoiSDK.getInstance().sendEventMsg(bundle);
    }
}
