/*
 * Links platform push SDK events to the rest of the library. Received tokens and messages go to
 * the app's AoiCallback or are forwarded to BindAoeService as Intent extras, and
 * startService2InitTpPush asks the same service to set up third-party push. The manifest readers
 * pull ids and keys from application meta-data, mostly by keeping the text between the first "("
 * and the first ")". sendMsg and formatLogCont send report broadcasts; formatLogCont first saves
 * the report on AoiStateManager.EXECUTOR.
 */
package com.cmcc.aoe.tp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cmcc.aoe.BindAoeService;
import com.cmcc.aoe.business.BusinessReport;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TPUtil {
    /**
     * Extra key under which bindCallback forwards raw payload bytes to BindAoeService.
     */
    public static final String KEY_TP_MSG = "key_tp_msg";
    private static TPUtil instance;
    private static String TAG = "TPUtil";

    private TPUtil() {

    }

    public static TPUtil getInstance() {
        if (instance == null)
            instance = new TPUtil();

        return instance;
    }

    /**
     * Sends BindAoeService the token extra with init set to false, the combination that
     * TPManager.handleIntent routes to its token-saving path. It then passes code 0 and the token
     * to the registered callback. A failure to start the service is only logged, and the callback
     * is still notified.
     */
    public void handleToken(Context context, String appId, String token) {
        Intent infoIntent = new Intent(context, BindAoeService.class);
        infoIntent.putExtra("key_init_tp_push", false);
        infoIntent.putExtra("key_pose_tp_token", true);
        infoIntent.putExtra("appId", appId);
        infoIntent.putExtra("tptoken", token);
        try {
            context.startService(infoIntent);
        } catch (Exception e) {
            Log.showTestInfo(TAG, "Exception >>> startService >>> handleToken: " + e);
        }

        Log.showTestInfo(TAG, "Processing received tpToken");
        AoiCallback aoiCallback = AoiSDK.getAoiCallback();
        if (aoiCallback != null) {
            aoiCallback.onInit(0, token);
        } else {
            Log.showTestInfo(TAG, "ERROR callback is null");
        }
    }

    /**
     * Hands the payload to the registered callback with code 0, or to BindAoeService when no
     * callback is registered. The bytes are decoded as UTF-8 only for the log line, and any
     * exception, including one thrown by the callback, is caught and logged.
     */
    public void handlePushMsg(Context context, byte[] data) {
        try {
            Log.showTestInfo(TAG, context.getPackageName() + "  onPushMsg:");
            AoiCallback aoiCallback = AoiSDK.getAoiCallback();

            if (aoiCallback != null) {
                aoiCallback.onNotifyData(0, data);
                Log.showTestInfo(TAG, "SUCCESS callback ," + new String(data, "UTF-8"));
            } else {
                Log.showTestInfo(TAG, "ERROR callback is null," + new String(data, "UTF-8"));
                // 没有回调时，交给 BindAoeService 处理
                bindCallback(context, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo(TAG, "handle push Msg Error:" + e);
        }
    }

    /**
     * Synchronized on the shared instance, so concurrent forwards start the service one at a time.
     */
    private synchronized void bindCallback(Context context, byte[] data) {
        try {
            Intent bindServiceIntent = new Intent(context, BindAoeService.class);
            bindServiceIntent.putExtra(KEY_TP_MSG, data);
            context.startService(bindServiceIntent);
        } catch (Exception e) {
            Log.showTestInfo(TAG, "Exception >>> startService >>> bindCallback: " + e);
            e.printStackTrace();
        }
    }

    /**
     * isNeed becomes the init extra. TPManager.handleIntent initialises only when it is true and
     * no error flag is stored, but the extra's presence alone gets the intent past the enabled
     * check.
     */
    public void startService2InitTpPush(Context context, boolean isNeed) {

        try {
            Intent bindServiceIntent = new Intent(context, BindAoeService.class);
            bindServiceIntent.putExtra("key_init_tp_push", isNeed);
            context.startService(bindServiceIntent);
        } catch (Exception e) {
            Log.showTestInfo(TAG, "Exception >>> startService >>> initTpPush: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Keeps the text inside the parentheses of each meta-data value, so a value of id(12345) gives
     * 12345. Returns null when either part is empty. If reading or parsing throws, the exception
     * is only logged and the array comes back holding whatever entries were set before the
     * failure.
     */
    public String[] getXiaomiAppid2keyFromManifest(Context context) {
        String[] appId_and_appKey = new String[2];
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            appId_and_appKey[0] = appInfo.metaData.getString("xiaomi_with_appid");
            appId_and_appKey[1] = appInfo.metaData.getString("xiaomi_with_appkey");
            appId_and_appKey[0] = appId_and_appKey[0].substring(appId_and_appKey[0].indexOf("(") + 1, appId_and_appKey[0].indexOf(")"));
            appId_and_appKey[1] = appId_and_appKey[1].substring(appId_and_appKey[1].indexOf("(") + 1, appId_and_appKey[1].indexOf(")"));

            if (TextUtils.isEmpty(appId_and_appKey[0]) || TextUtils.isEmpty(appId_and_appKey[1])) {
                Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
                return null;
            }
        } catch (Exception e) {
            Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
        }
        return appId_and_appKey;
    }

    /**
     * Uses the same parentheses parsing and null rule as getXiaomiAppid2keyFromManifest, applied
     * to a different pair of meta-data keys.
     */
    public static String[] getFlymeAppidAndkeyFromManifest(Context context) {
        String[] appId_and_appKey = new String[2];
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            appId_and_appKey[0] = appInfo.metaData.getString("flyme_with_appid");
            appId_and_appKey[1] = appInfo.metaData.getString("flyme_with_appkey");

            appId_and_appKey[0] = appId_and_appKey[0].substring(appId_and_appKey[0].indexOf("(") + 1, appId_and_appKey[0].indexOf(")"));
            appId_and_appKey[1] = appId_and_appKey[1].substring(appId_and_appKey[1].indexOf("(") + 1, appId_and_appKey[1].indexOf(")"));

            if (TextUtils.isEmpty(appId_and_appKey[0]) || TextUtils.isEmpty(appId_and_appKey[1])) {
                Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
                return null;
            }
        } catch (Exception e) {
            Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
        }

        return appId_and_appKey;
    }

    /**
     * The id is read as an integer, so no parentheses are stripped. Bundle.getInt returns 0 for a
     * missing key, which gives "0" rather than an empty string. Only a failed package lookup
     * leaves the result empty.
     */
    public static String getHuaweiAppidFromManifest(Context context) {
        String huaweiId = "";
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            huaweiId += "" + appInfo.metaData.getInt("com.huawei.hms.client.appid");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return huaweiId;
    }

    /**
     * Three-entry form holding id, key and secret, each parsed from parentheses; returns null if
     * any of them is empty.
     */
    public static String[] getOPPOAppidAndkeyFromManifest(Context context) {
        String[] appId_and_appKey = new String[3];
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            appId_and_appKey[0] = appInfo.metaData.getString("oppo_with_appid");
            appId_and_appKey[1] = appInfo.metaData.getString("oppo_with_appkey");
            appId_and_appKey[2] = appInfo.metaData.getString("oppo_with_appsecret");

            appId_and_appKey[0] = appId_and_appKey[0].substring(appId_and_appKey[0].indexOf("(") + 1, appId_and_appKey[0].indexOf(")"));
            appId_and_appKey[1] = appId_and_appKey[1].substring(appId_and_appKey[1].indexOf("(") + 1, appId_and_appKey[1].indexOf(")"));
            appId_and_appKey[2] = appId_and_appKey[2].substring(appId_and_appKey[2].indexOf("(") + 1, appId_and_appKey[2].indexOf(")"));

            if (TextUtils.isEmpty(appId_and_appKey[0]) || TextUtils.isEmpty(appId_and_appKey[1]) || TextUtils.isEmpty(appId_and_appKey[2])) {
                Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
                return null;
            }
        } catch (Exception e) {
            Log.showTestInfo(TAG, "WARN Get the appid failed, please check manifest !");
        }

        return appId_and_appKey;
    }

    /**
     * Takes everything after the first "(" and drops the last character, so id(abc) gives abc.
     * Without a "(", indexOf returns -1 and only the last character is removed. The
     * RuntimeException for a missing value is caught just below, so callers such as
     * TPManager.handleIntent get null plus a log line.
     */
    public static String getMyAppidFromManifest(Context context) {
        String appid = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appid = appInfo.metaData.getString("appid_with_aoe");
            if (appid == null) {
                Log.showTestInfo(TAG, " #Warn# AppId  null");
                throw new RuntimeException("AndroidManifest配置中必须配置 appId，请参考官方集成文档配置。");
            }
            appid = appid.substring(appid.indexOf("(") + 1, appid.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo(TAG, "#Error# Message = " + e.getMessage());
        }

        return appid;
    }

    /**
     * The value extra holds the current local time as a 14-digit yyyyMMddHHmmss string. The
     * broadcast is not restricted to any package.
     */
    public static void sendMsg(Context context, String key, String taskId, String appId, String msgId) {
        Intent intent = new Intent("com.cmcc.aoe.business.report");
        intent.putExtra("key", key);
        intent.putExtra("appId", appId);
        intent.putExtra("taskId", taskId);
        intent.putExtra("msgId", msgId);
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        intent.putExtra("value", time);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the formatted content at once. When it is non-empty, saving the report and
     * broadcasting the trigger happen later on the shared executor, so the return value says
     * nothing about whether the save succeeded.
     */
    public String formatLogCont(final Context context, final String type, final String msgId, final String jId, final String appName, final String appId, final String osVersion) {
        // The broadcast runs on the executor after this method returns, so the application context
        // is captured for it.
        final Context appContext = context.getApplicationContext();
        final String content = BusinessReport.formatContent(jId, appName, appId, osVersion);
        if ( content != null && content.length()  > 0 ) {

            AoiStateManager.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    int i = BusinessReport.saveReport(type, msgId, content);
                    Log.showTestInfo(TAG, "formatLogCont result =" + i);

                    Intent intent = new Intent("com.cmcc.aoe.business.report");
                    intent.putExtra("key", "report");
                    // When the service configuration check passes, the broadcast is limited to
                    // this app's package; otherwise any receiver registered for the action can get
                    // it.
                    if (AoeUtil.checkAoeServiceConfig(context)) {
                        intent.setPackage(context.getPackageName());
                    }
                    appContext.sendBroadcast(intent);
                }
            });
        }
        return content;
    }

    /**
     * Reads the build property through SystemProperties.get by reflection. A missing or
     * non-numeric value makes parseInt throw, and any exception leaves the level at 0, so the
     * method returns true only for a positive level.
     */
    public static boolean isEMUI() {
        int emuiVersion = 0;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get =
                    c.getDeclaredMethod("get", String.class);
            emuiVersion =
                    Integer.parseInt((String) get.invoke(c, "ro.build.hw_emui_api_level"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (emuiVersion > 0) {
            return true;
        } else {
            return false;
        }
    }
}
