/*
 * Static helpers for the AOE push service: they start, find and rebind AoeService instances that
 * several installed apps may each carry, read AOE keys from manifest meta-data, and turn
 * PackageManager service queries into AoeVersion records. The main path is getRunningAoePackage.
 * It scans running services, refreshes the version table through syncAllAoeVersions
 * (listAoeVersions, then AoeVersionDao.saveVersions) and then reads that table back to decide
 * which package's service to start. Wake-up and rebind flows go through sendActionFromKeepAlive
 * and the force-rebind broadcasts. The only shared mutable state is the per-pattern date-format
 * cache behind formatDate.
 */
package com.cmcc.aoe.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.BindAoeService;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.tp.TPUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AoeUtil
{
    /**
     * Guards only the creation of a new cache entry in getDateFormat. Reads go straight to the
     * concurrent map without it.
     */
    private static final Object sDateFormatLock = new Object();
    
    /**
     * Maps a date pattern to a ThreadLocal, so each thread gets its own SimpleDateFormat per
     * pattern. SimpleDateFormat is not thread-safe, so one instance must not be shared across
     * threads.
     */
    private static final ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>> sDateFormatCache =
        new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();
    
    public static void startServiceByClass(Context ctx, String packageName, String className)
    {
        // The class name set here is replaced inside startServiceForPackage, which always targets
        // com.cmcc.aoe.AoeService in packageName.
        Intent i = new Intent();
        i.setClassName(packageName, className);
        startServiceForPackage(ctx, i, packageName);
    }
    
    public static boolean startServiceForPackage(Context ctx, Intent i, String packageName)
    {
        // A null intent is replaced with a blank one, so callers such as getRunningAoePackage can
        // pass null.
        if (i == null)
        {
            i = new Intent();
        }
        
        // This check sits outside the try block, so an empty package raises a RuntimeException to
        // the caller instead of returning false.
        if (TextUtils.isEmpty(packageName))
        {
            Log.e("Util", "startService Error：pkg null");
            throw new RuntimeException("pack  must set");
        }
        
        i.setPackage(packageName);
        Log.d("Util", "startService ,  packageName ==" + packageName);
        
        try
        {
            if (!TextUtils.isEmpty(packageName))
            {
                // The component is always AoeService in the given package, whatever class the
                // incoming intent named.
                i.setClassName(packageName, "com.cmcc.aoe.AoeService");
                ctx.startService(i);
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // A failure to start, for example a missing or non-exported service, is logged and
            // reported as false rather than thrown.
            Log.e("Util", "START SERVICE E:" + e);
            Log.showTestInfo("Util", "startser  #Error#: " + e);
            return false;
        }
    }
    
    private static void startAoeServiceWithAction(Context ctx, String action)
    {
        try
        {
            // Targets this app's own AoeService class, so the action is delivered in-process.
            // Exceptions are swallowed.
            Intent intent = new Intent(ctx, AoeService.class);
            intent.setAction(action);
            ctx.startService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void sendRebindBroadcast(Context ctx, String action)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(action);
            // Only the WAKEUP_APP_REBIND action is limited to this app's package and tagged with
            // the force flag. Any other action goes out as an implicit broadcast to every matching
            // receiver.
            if (action.equals("com.aoe.action.WAKEUP_APP_REBIND"))
            {
                intent.setPackage(ctx.getPackageName());
                Log.showTestInfo("Util", "Send ReBind Broadcast");
                intent.putExtra("REBIND", "FORCE_APP_REBIND");
            }
            Log.showTestInfo("Util", "Send ReBind Broadcast" + action);
            ctx.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void sendForceRebindBroadcast(Context ctx, String pkg, String m)
    {
        // Explicit broadcast to one package. For example, pkg "p.b" called with m "util#" from
        // "p.a" carries debug_from "p.a,m=util#".
        Intent intent = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
        intent.putExtra("REBIND", "FORCE_APP_REBIND");
        intent.putExtra("debug_from", ctx.getPackageName() + ",m=" + m);
        intent.setPackage(pkg);
        Log.showTestInfo("Util", "send rebind:" + pkg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // A package in the stopped state still receives the broadcast. setFlags replaces any
            // flags already on the intent.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        ctx.sendBroadcast(intent);
    }
    
    public static void sendForceRebindBroadcastWithReason(Context ctx, String pkg, String m, String reason)
    {
        Intent intent = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
        intent.putExtra("REBIND", "FORCE_APP_REBIND");
        // The reason goes into the debug text even when null, where string concatenation gives
        // "reason=null". The separate key_rebind_reason extra is added only for a non-empty
        // reason.
        intent.putExtra("debug_from", ctx.getPackageName() + ",m=" + m + ",reason=" + reason);
        intent.setPackage(pkg);
        Log.showTestInfo("Util", "send rebind:" + pkg);
        if (!TextUtils.isEmpty(reason))
        {
            intent.putExtra("key_rebind_reason", reason);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // It replaces earlier flags, as in sendForceRebindBroadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        ctx.sendBroadcast(intent);
    }
    
    public static void wakeUpAoeServices(Context ctx, String action)
    {
        // The action is first routed in service mode, which starts a service only when this app's
        // own AoeService is the running one. The rebind broadcasts below then go out regardless of
        // that outcome.
        sendActionFromKeepAlive(ctx, action, "service");
        rebindAllKnownApps(ctx);
    }
    
    private static void rebindAllKnownApps(Context ctx)
    {
        // queryVersions(false) is taken as every recorded AOE package. Each one gets its own
        // force-rebind broadcast tagged "util#".
        List<AoeVersion> versions = AoeVersionDao.getInstance(ctx).queryVersions(false);
        for (int i = 0; i < versions.size(); i++)
        {
            sendForceRebindBroadcast(ctx, versions.get(i).getPkgName(), "util#");
        }
    }
    
    public static String getActiveNetworkName(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        // Falls back to the literal "wifi" both when there is no active network and when the
        // active one reports no extra info.
        return (info == null || info.getExtraInfo() == null) ? "wifi" : info.getExtraInfo();
    }
    
    public static String getAppPackageName(Context ctx) {
    	return ctx.getPackageName();
    }
    
    public static String getAppIdFromManifest(Context ctx)
    {
        String appid = null;
        try
        {
            // appid_with_aoe holds the id wrapped in parentheses. The code keeps the text after
            // the first "(" and drops the last character. For example, "x(ABC)" gives indexOf 1
            // and substring(2, 5), which is "ABC".
            appid =
                ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appid_with_aoe");
            if (appid == null)
            {
                Log.showTestInfo("Util", " #Warn# AppId  null");
                // This exception is thrown inside the try and caught by the handler below, so a
                // missing key makes the method log and return null.
                throw new RuntimeException("AndroidManifest配置中必须配置 appId，请参考官方集成文档配置。");
            }
            appid = appid.substring(appid.indexOf("(") + 1, appid.length() - 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.showTestInfo("Util", "#Error# Message = " + e.getMessage());
        }
        return appid;
    }
    
    public static boolean isUmcAndAoeEnabled(Context ctx)
    {
        boolean booleanValue = false;
        String value = null;
        try
        {
            value =
                ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("umc_and_aoe");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Only "y" in either case counts as enabled. An absent key, null meta-data or a lookup
        // failure all leave value null and give false.
        booleanValue = "y".equalsIgnoreCase(value);
        return booleanValue;
    }
    
    public static String getAoiCallback(Context ctx)
    {
        String callback = null;
        try
        {
            // The raw meta-data string is returned untouched. A missing key, missing meta-data or
            // a failed lookup gives null.
            callback =
                ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("aoicallback");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return callback;
    }
    
    public static String getAoiSecondCallback(Context ctx)
    {
        String callback = null;
        try
        {
            // Same lookup as getAoiCallback but for the aoi_second_callback key, with null on any
            // failure.
            callback =
                ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("aoi_second_callback");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return callback;
    }
    
    public static String getAoeNetworkState(Context ctx)
    {
        String network = null;
        try
        {
            // Raw aoe_network_state string, or null when absent or when the lookup fails.
            network =
                ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("aoe_network_state");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return network;
    }
    
    public static AoeVersion getAoeVersionInfo(Context ctx, String pkg)
    {
        PackageManager manager = ctx.getPackageManager();
        AoeVersion ver = null;
        ResolveInfo resolveInfo = null;
        try
        {
            // Any failure from here on returns null. That covers an unknown package, missing
            // meta-data, and no Register service resolving in pkg, because the null ResolveInfo
            // then fails at the serviceInfo access.
            ApplicationInfo ai = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            String fullId = ai.metaData.getString("appid_with_aoe");
            if (fullId != null)
            {
                Intent i = new Intent("com.cmcc.aoe.AOEService.Register");
                i.setPackage(pkg);
                resolveInfo = manager.resolveService(i, PackageManager.GET_META_DATA);
                // Same parenthesis parsing as getAppIdFromManifest. With no "(" the index is -1,
                // so the whole string is kept minus its last character: "ABC1" becomes "ABC".
                String appid = fullId.substring(fullId.indexOf("(") + 1, fullId.length() - 1);
                Object v = null;
                try
                {
                    v = resolveInfo.serviceInfo.metaData.get("service_version");
                }
                catch (Exception e)
                {
                    
                }
                // Version precedence: getServiceVersion first, then the value read above, then
                // "1.0.0" when neither gives anything.
                String stableVersion = getServiceVersion(ctx, resolveInfo.serviceInfo);
                if (stableVersion == null)
                {
                    if (v == null)
                    {
                        stableVersion = "1.0.0";
                    }
                    else
                    {
                        stableVersion = "" + v;
                    }
                    Log.showTestInfo("Util", "veris:" + stableVersion);
                }
                String serviceName = resolveInfo.serviceInfo.name;
                // The add time is the APK file's modification time in milliseconds, kept as text.
                String updateTime = String.valueOf(getApkLastModified(ai));
                ver = new AoeVersion();
                ver.setAppId(appid);
                ver.setVersion(stableVersion);
                ver.setPkgName(pkg);
                ver.setServiceName(serviceName);
                ver.setAddTime(updateTime);
                Log.d("Util", "getVersionByPackage appid = " + appid + " ,ver = " + stableVersion + " ,pkgNmae = " + pkg
                    + " ,serviceName = " + serviceName);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return ver;
    }
    
    public static String findPackageByAppId(Context ctx, String appid)
    {
        // Scans every installed service answering the Register action. It returns the package of
        // the first one whose parsed appid_with_aoe equals appid, or null when none matches.
        List<ResolveInfo> resolveInfos =
            ctx.getPackageManager().queryIntentServices(new Intent("com.cmcc.aoe.AOEService.Register"), PackageManager.GET_META_DATA);
        for (int i = 0; i < resolveInfos.size(); i++)
        {
            if (resolveInfos.get(i) != null && resolveInfos.get(i).serviceInfo != null
                && resolveInfos.get(i).serviceInfo.applicationInfo != null
                && resolveInfos.get(i).serviceInfo.applicationInfo.metaData != null)
            {
                Bundle metaData = resolveInfos.get(i).serviceInfo.applicationInfo.metaData;
                
                String aoeId =
                    metaData.getString("appid_with_aoe") == null ? ""
                        : metaData.getString("appid_with_aoe")
                        .substring(metaData.getString("appid_with_aoe").indexOf("(") + 1,
                            metaData.getString("appid_with_aoe").length() - 1);
                
                String cp = resolveInfos.get(i).serviceInfo.applicationInfo.packageName;
                if (appid.equals(aoeId))
                    return cp;
            }
        }
        return null;
    }

    public static String getOsName(){
    	return  Params.OS_NAME;
    }
    
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }
    
    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }
    public static String getDeviceId(Context context)
    {
        try {
            // Returns the telephony device id, or "" when the manager or id is missing. Any
            // exception, such as a missing phone-state permission, also gives "".
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceID = "";
            if (tm != null && tm.getDeviceId() != null) {
                deviceID = tm.getDeviceId();
            }
            if (deviceID == null) {
                deviceID = "";
            }
            return deviceID;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public static void sendSmsToGateway(Context ctx, String text) throws Exception
    {
    	String sendnum = null;
    	// A number stored by AoiPushSetting takes priority. ServerConfig's code is used only when
    	// none has been stored.
    	sendnum = AoiPushSetting.readDnsSMS(ctx);
    	if (sendnum == null){
    		sendnum = ServerConfig.getSmsCode();
    	}

        android.telephony.TelephonyManager tm =
            (android.telephony.TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Sending is refused with a plain Exception unless the network operator code begins with
        // "460". Callers must handle that exception as the not-sent case.
        if (tm.getNetworkOperator() == null
            || (!tm.getNetworkOperator().startsWith("460")))
        {
            throw new Exception();
        }
        SmsUtil.sendDataSms(sendnum, text);
        Log.showTestInfo("Util", "Send  to Number is:" + sendnum);
        Log.showTestInfo("Util", "Send  SMS to SMS Gateway:" + text);
    }
    
    // 收集各应用的第二个appid，以逗号分隔
    public static String getSecondAppIds(Context context)
    {
        // Builds a comma-terminated list of second app ids. For example, apps declaring "a(X1)"
        // and "b(Y2)" give "X1,Y2,". An app whose second id string equals its first is skipped. An
        // exception stops the scan and returns whatever was collected so far.
        String secondIds = "";
        
        List<ResolveInfo> resolveInfos =
            context.getPackageManager().queryIntentServices(new Intent("com.cmcc.aoe.AOEService.Register"), PackageManager.GET_META_DATA);
        try
        {
            
            for (int i = 0; i < resolveInfos.size(); i++)
            {
                
                Bundle metaData = resolveInfos.get(i).serviceInfo.applicationInfo.metaData;
                if (metaData == null)
                {
                    continue;
                }
                // 获取第二个appid
                String secondId = metaData.getString("appid_with_aoe_second");
                String firstId = metaData.getString("appid_with_aoe");
                if (secondId != null && !secondId.equals(firstId))
                {
                    secondIds +=
                        secondId.substring(secondId.indexOf("(") + 1, secondId.length() - 1)+",";
                }
            }
        }
        catch (Exception e)
        {
            Log.i("Util", "getSecondAppid Exception " + e);
        }
        return secondIds;
    }
    
    /**
     * 对于注册过第二aoe的应用，根据第二个appid返回第一个appid
     * 
     * @param oppositeId 从server返回的appid
     * @param context
     * @return 返回如果有第一个AOE的id
     */
    
    public static String getFirstAppId(String oppositeId, Context context)
    {
        
        // The try sits inside the loop, so one malformed entry is logged and skipped while the
        // search continues. The result is the parsed first appid of the first app whose parsed
        // second id equals oppositeId, or null when that app declares no first id.
        List<ResolveInfo> resolveInfos = queryAoeServices(context);
        
        for (int i = 0; i < resolveInfos.size(); i++)
        {
            try
            {
                Bundle metaData = resolveInfos.get(i).serviceInfo.applicationInfo.metaData;
                if (metaData == null)
                {
                    continue;
                }
                // 获取第二个appid
                String secondId = metaData.getString("appid_with_aoe_second");
                
                if (secondId != null)
                {
                    secondId = secondId.substring(secondId.indexOf("(") + 1, secondId.length() - 1);
                    if (oppositeId.equals(secondId))
                    {
                        // 获取第一个appid
                        oppositeId = metaData.getString("appid_with_aoe");
                        if (oppositeId != null)
                        {
                            oppositeId =
                                oppositeId.substring(oppositeId.indexOf("(") + 1, oppositeId.length() - 1);
                        }
                        return oppositeId;
                    }
                }
            }
            catch (Exception e)
            {
                Log.showTestInfo("Util", "getFirstAppid Exception " + e);
            }
        }
        // 第二个appid没有找到对应的第一个appid
        return null;
    }
    
    
    private static List<ResolveInfo> queryAoeServices(Context ctx)
    {
        // Starts with an empty list, so a failed query returns an empty list rather than null and
        // callers can loop without a null check.
        List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
        try
        {
            PackageManager pack = ctx.getPackageManager();
            resolveInfos = pack.queryIntentServices(new Intent("com.cmcc.aoe.AOEService.Register"), PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
            return resolveInfos;
        }
        return resolveInfos;
    }
    
    private static List<ResolveInfo> queryAoeServicesForPackage(Context ctx, String pkg)
    {
        // The same Register query limited to one package, again giving an empty list on failure.
        List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
        try
        {
            PackageManager pack = ctx.getPackageManager();
            Intent intent = new Intent("com.cmcc.aoe.AOEService.Register");
            intent.setPackage(pkg);// 指定包名
            resolveInfos = pack.queryIntentServices(intent, PackageManager.GET_META_DATA);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.showTestInfo("Util", " query config errr:" + e.getMessage());
            return resolveInfos;
        }
        return resolveInfos;
    }
    
    private static ResolveInfo getAoeServiceForPackage(Context ctx, String pkg)
    {
        // When a package declares more than one Register service, only the first result is used.
        List<ResolveInfo> list = queryAoeServicesForPackage(ctx, pkg);
        if (list.size() > 0)
        {
            return list.get(0);
        }
        else
        {
            Log.showTestInfo("Util", "Warn config");
            return null;
        }
    }
    
    /**
     * Static synchronized, so two rebuilds of the version table cannot overlap. The list is built
     * fresh from installed packages each call, and the DAO is left to store it.
     */
    public static synchronized void syncAllAoeVersions(Context context)
    {
        Log.showTestInfo("Util", "======syncallap");
        List<AoeVersion> versions = AoeUtil.listAoeVersions(context);
        AoeVersionDao.getInstance(context).saveVersions(versions);
    }
    
    public static boolean checkAoeServiceConfig(Context context)
    {
        PackageManager pack = context.getPackageManager();
        
        // Checks only this app's own Register services.
        List<ResolveInfo> resolveInfos = queryAoeServicesForPackage(context, context.getPackageName());
        
        boolean isPublic = true;
        boolean isExistAoe = false;
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            if (resolveInfo != null && resolveInfo.serviceInfo != null
                && resolveInfo.serviceInfo.applicationInfo != null
                && resolveInfo.serviceInfo.applicationInfo.metaData != null)
            {
                isExistAoe = true;
                // When more than one service matches, the exported flag of the last one checked
                // decides the result.
                isPublic = resolveInfo.serviceInfo.exported;
                Object o = resolveInfo.serviceInfo.metaData.get("service_version");
                // The version value is turned into text before the comparison, so an absent key
                // becomes "null" and fails it.
                String serverVersion = o + "";
                // aoeconfig版本不一致检查
                // 确保appid对应宿主应用的AndroidManifest中service_version版本的一致
                if (!"1.4.5".equals(serverVersion))
                {
                    throw new RuntimeException(" app version 配置不一致！！！请检查service_version在AndroidManifest中的配置");
                }
                
            }
        }
        // Also throws when no Register service with application meta-data was found. Otherwise the
        // result is true for a private (non-exported) service.
        if (!isExistAoe)
        {
            throw new RuntimeException(context.getPackageName() + "应用中没有检测到aoeservice!请检查");
        }
        return !isPublic;
    }
    
    /**
     * The app ids a private service registers: only this app's, as "appid,".
     */
    public static String getPrivateAccepted(Context context)
    {
        // The result is null followed by "," when getAppIdFromManifest finds no id.
        return getAppIdFromManifest(context) + ",";
    }
    
    public static List<AoeVersion> listAoeVersions(Context ctx)
    {
        PackageManager pack = ctx.getPackageManager();
        List<ResolveInfo> resolveInfos = queryAoeServices(ctx);
        List<AoeVersion> list = new LinkedList<AoeVersion>();
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            // An AoeVersion is created for every entry, but only entries with full service and
            // application meta-data are added to the list.
            AoeVersion ver = new AoeVersion();
            if (resolveInfo != null && resolveInfo.serviceInfo != null
                && resolveInfo.serviceInfo.applicationInfo != null
                && resolveInfo.serviceInfo.applicationInfo.metaData != null)
            {
                // exported为false则定义为私有aoe
                if (!resolveInfo.serviceInfo.exported)
                {
                    Log.showTestInfo("Util", "====privateaoe======" + resolveInfo.serviceInfo.packageName);
                    // AoeConfig "1" marks a private (non-exported) service and "0" a public one.
                    // getRunningAoePackage and findRunningAoePackage likewise skip non-exported
                    // services.
                    ver.setAoeConfig("1");
                }
                else
                {
                    ver.setAoeConfig("0");
                }
                Bundle metaData = resolveInfo.serviceInfo.applicationInfo.metaData;
                
                String aoeId =
                    metaData.getString("appid_with_aoe") == null ? ""
                        : metaData.getString("appid_with_aoe")
                        .substring(metaData.getString("appid_with_aoe").indexOf("(") + 1,
                            metaData.getString("appid_with_aoe").length() - 1);
                
                String cp = resolveInfo.serviceInfo.packageName;
                ver.setAppId(aoeId);
                ver.setPkgName(cp);
                try
                {
                    ver.setAddTime(String.valueOf(getApkLastModified(pack.getApplicationInfo(ver.getPkgName(),
                        PackageManager.GET_META_DATA))));
                }
                catch (NameNotFoundException e)
                {
                    // When the package lookup fails, the current time stands in for the APK time
                    // so the record still gets an add time.
                    ver.setAddTime(String.valueOf(System.currentTimeMillis()));
                }
                ver.setServiceName(resolveInfo.serviceInfo.name);
                String serverVersion = getServiceVersion(ctx, resolveInfo.serviceInfo);
                // This fallback is reached for a null or empty version and ends at "1.0.0" when no
                // meta value exists. That matches getAoeVersionInfo's default.
                if (TextUtils.isEmpty(serverVersion))
                {
                    Object o = resolveInfo.serviceInfo.metaData == null ? null
                        : resolveInfo.serviceInfo.metaData.get("service_version");
                    if (o != null)
                    {
                        serverVersion = o + "";
                    }
                    else
                    {
                        serverVersion = "1.0.0";
                    }
                }
                ver.setVersion(serverVersion);
                list.add(ver);
            }
        }
        return list;
    }
    
    private static String getServiceVersion(Context ctx, ServiceInfo info)
    {
        Object version = null;
        if (info.metaData != null)
        {
            version = info.metaData.get("service_version");
        }
        // Any non-null meta value is turned into text by string concatenation, so a value stored
        // as a number yields its decimal form. An absent key or missing bundle gives null.
        return version == null ? null : version + "";
    }
    
    public static String getTimestampPlus30Seconds()
    {
        // 30 seconds is 30,000 ms. For example, a clock of 1000 ms yields "31000".
        return String.valueOf(System.currentTimeMillis() + 30 * 1000);
    }
    
    public static String getCurrentTimestamp()
    {
        return String.valueOf(System.currentTimeMillis());
    }
    
    public static long getApkLastModified(ApplicationInfo applicationInfo)
    {
        String sourceDir = applicationInfo.sourceDir;
        // File.lastModified gives 0 when the file at sourceDir cannot be read, so a missing APK
        // yields 0 rather than an error.
        return new File(sourceDir).lastModified();
    }
    
    public static int getAppIconResId(Context ctx, String appid)
    {
        // Result codes: 0 means the appid has no version record, -1 means the package lookup
        // failed, and any other value is the app's icon resource id.
        AoeVersion ver = AoeVersionDao.getInstance(ctx).getByAppId(appid);
        if (ver != null)
        {
            String pkg = ver.getPkgName();
            PackageManager pack = ctx.getPackageManager();
            try
            {
                // GET_UNINSTALLED_PACKAGES lets the lookup also find packages that were
                // uninstalled while their data was kept.
                return pack.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES).icon;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                
                return -1;
            }
        }
        else
        {
            return 0;
        }
        
    }
    
    /**
     * 判断是否有某个权限
     */
    static boolean hasPermission(Context ctx, String p)
    {
        try
        {
            PackageManager pm = ctx.getPackageManager();
            // Checks whether the named permission has been granted to this app's own package. Any
            // failure counts as not granted.
            return pm.checkPermission(p, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    private static SimpleDateFormat getDateFormat(final String pattern)
    {
        // Double-checked creation: a lock-free read first, then a second read under the lock. Two
        // threads asking for a new pattern at once therefore still register only one ThreadLocal.
        ThreadLocal<SimpleDateFormat> formatter = sDateFormatCache.get(pattern);
        if (formatter == null)
        {
            synchronized (sDateFormatLock)
            {
                formatter = sDateFormatCache.get(pattern);
                if (formatter == null)
                {
                    formatter = new ThreadLocal<SimpleDateFormat>()
                    {
                        @Override
                        protected SimpleDateFormat initialValue()
                        {
                            // Each thread's first get() for this pattern builds its own
                            // SimpleDateFormat. Later calls on that thread reuse it.
                            return createFormat();
                        }
                        
                        /**
                         * Safe to curry the pattern parameter here as the anonymous inner class is created for every
                         * unique pattern
                         * 
                         * @return A simple date format.
                         */
                        protected SimpleDateFormat createFormat()
                        {
                            return new SimpleDateFormat(pattern);
                        }
                    };
                    sDateFormatCache.put(pattern, formatter);
                }
            }
        }
        return formatter.get();
    }
    
    /**
     * Compares dotted versions part by part, numbers as numbers: "1.10.0" is above "1.4.5".
     */
    public static int compareVersion(String version, String other)
    {
        // Parts are split on literal dots, and a missing trailing part counts as "0", so "1.4"
        // equals "1.4.0".
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < a.length || i < b.length; i++)
        {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            // When both parts are all digits, the longer one is larger, which ranks "10" above
            // "4". With equal length, or when either part is non-numeric, the parts are compared
            // as strings.
            int diff = x.matches("\\d+") && y.matches("\\d+") ? x.length() - y.length() : 0;
            if (diff == 0)
            {
                // Example for "1.10.0" against "1.4.5": part 0 is "1" and "1", giving 0. Part 1 is
                // "10" and "4", with length difference 1, so the method returns 1.
                diff = x.compareTo(y);
            }
            if (diff != 0)
            {
                return diff;
            }
        }
        return 0;
    }
    
    public static String formatDate(Date date, String pattern)
    {
        // Uses the calling thread's cached formatter for pattern. A new pattern allocates its
        // cache entry once.
        return getDateFormat(pattern).format(date);
    }
    
    /**
     * 查找正在运行的公开AoeService所在包名，未找到或版本较低时启动版本最高的AoeService
     * 
     * @param context
     * @return 使用的AoeService所在包名
     */
    public static String getRunningAoePackage(Context context)
    {
        // Picks which exported AoeService to use, and a running private one is skipped. When none
        // is running, the first entry of queryVersions(true) is started. It is kept only if an
        // unregistered AoeService is then seen running; otherwise this app's own service is
        // started. When one is running but its version differs from that first entry and is
        // below 1.4.5, the same start-and-check is done with the first entry's package.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        String packName = "";
        
        // Only the first 200 running services are inspected, in the order the system returns them.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
        if (list != null)
        {
            for (RunningServiceInfo ras : list)
            {
                // 服务进程的类名称
                String cmp = ras.service.getClassName();
                if (cmp.equals("com.cmcc.aoe.AoeService"))
                {
                    String packageName = ras.service.getPackageName();
                    
                    ResolveInfo info = AoeUtil.getAoeServiceForPackage(context, packageName);
                    // A package whose Register service cannot be found counts the same as a
                    // private one and is skipped.
                    if (info == null || !info.serviceInfo.exported)
                    {
                        Log.d("Util", "===privateaoe===" + packageName);
                        continue;
                    }
                    else
                    {
                        Log.d("Util", "getAndStartHighAoeService packageName=" + packageName);
                        packName = packageName;
                        break;
                    }
                }
            }
        }
        Log.d("Util", "findservice:" + packName);
        // The version table is rebuilt before either branch reads it, so queryVersions and
        // getByPkgName reflect the apps installed now.
        syncAllAoeVersions(context);
        if (TextUtils.isEmpty(packName))
        {
            // 判断是否有AOE的apk，启动其中版本最高的
            List<AoeVersion> vers = AoeVersionDao.getInstance(context).queryVersions(true);
            
            if (vers != null && vers.size() > 0)
            {
                AoeVersion v = vers.get(0);
                String pkg = v.getPkgName();
                // startServiceForPackage returns before the service is running, so the check that
                // follows only sees it if it has already come up.
                AoeUtil.startServiceForPackage(context, null, pkg);
                // 启动成功后
                boolean ishas = AoeUtil.hasHighAoeService(context);
                if (ishas)
                {
                    packName = v.getPkgName();
                    Log.showTestInfo("Util", "client is null,start high aoe success,pkg:" + packName);
                }
                else
                {
                    Log.showTestInfo("Util", "client is null,start high aoe error,pkg:" + pkg);
                    packName = context.getPackageName();
                    // Fallback: this app's own AoeService is started and its package is returned.
                    AoeUtil.startServiceForPackage(context, null, packName);
                }
            }
            else
            {
                Log.showTestInfo("Util", "==error==AoeVerlist null==");
            }
            
        }
        else
        {
            List<AoeVersion> vers = AoeVersionDao.getInstance(context).queryVersions(true);
            
            AoeVersion local = AoeVersionDao.getInstance(context).getByPkgName(packName);
            if (vers != null && vers.size() > 0)
            {
                String ver = vers.get(0).getVersion();
                // 本地已经是最高版本
                if (local.getVersion().equals(ver))
                {
                    Log.showTestInfo("Util", "is high ver ,return:" + packName);
                    return packName;
                }
                // Switching is tried only when the running version is below 1.4.5. For example,
                // "1.4.2" against "1.4.5" compares "2" with "5" and gives a negative result, so a
                // switch is tried, while "1.5.0" is kept.
                if (compareVersion(local.getVersion(), "1.4.5") < 0)
                {
                    String pkg = vers.get(0).getPkgName();
                    
                    AoeUtil.startServiceForPackage(context, null, pkg);
                    // 启动成功后
                    boolean ishas = AoeUtil.isHighAoeServiceRunning(context, pkg);
                    if (ishas)
                    {
                        packName = vers.get(0).getPkgName();
                        Log.showTestInfo("Util", "start high aoe success,pkg:" + packName);
                    }
                    else
                    {
                        Log.showTestInfo("Util", "start high aoe error,pkg:" + pkg);
                        packName = context.getPackageName();
                        AoeUtil.startServiceForPackage(context, null, packName);
                    }
                }
                else
                {
                    Log.showTestInfo("Util", "is hith return:" + packName);
                }
            }
        }
        Log.showTestInfo("Util", "===getAndStartHighAoeService====== " + packName);
        return packName;
    }
    
    
    public static String findRunningAoePackage(Context context)
    {
        // Only starts the background logging thread. The scan below does not wait for it.
        logRunningAoeServices(context);
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
        if (list != null)
        {
            for (RunningServiceInfo ras : list)
            {
                String cmp = ras.service.getClassName();
                if (cmp.equals("com.cmcc.aoe.AoeService"))
                {
                    String runPkg = ras.service.getPackageName();
                    ResolveInfo info = AoeUtil.getAoeServiceForPackage(context, runPkg);
                    // Private services are skipped, so the result is the first running, exported
                    // AoeService package, or null when there is none.
                    if (info == null || !info.serviceInfo.exported)
                    {
                        continue;
                    }
                    Log.e("Util", "getRunningServicePackage-->" + ras.service.getPackageName());
                    return runPkg;
                }
            }
        }
        return null;
        
    }
    
    public static void logRunningAoeServices(final Context context)
    {
        
        Log.showTestInfo("Util", "runaoe out:");
        // Runs on a new thread each call and only writes log lines. Nothing is returned or stored.
        Thread thread = new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                
                List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
                List<String> runningPkgs = new ArrayList<String>();
                if (list != null)
                {
                    for (RunningServiceInfo ras : list)
                    {
                        String cmp = ras.service.getClassName();
                        if (cmp.equals("com.cmcc.aoe.AoeService"))
                        {
                            runningPkgs.add(ras.service.getPackageName());
                        }
                    }
                }
                for (int i = 0; i < runningPkgs.size(); i++)
                {
                    Log.showTestInfo("Util", "runaoe:" + runningPkgs.get(i));
                }
            }
        });
        thread.start();
    }
    
    public static List<String> listRunningAoePackages(Context context)
    {
        Log.showTestInfo("Util", "findAllRunPukAoeService:");
        List<String> listAll = new ArrayList<String>();
        
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
        if (list != null)
        {
            for (RunningServiceInfo ras : list)
            {
                String cmp = ras.service.getClassName();
                if (cmp.equals("com.cmcc.aoe.AoeService"))
                {
                    // A package appears once for each of its matching running service entries.
                    listAll.add(ras.service.getPackageName());
                }
            }
        }
        // 将管理端有的aoe抹去剩下的就是公版和没注册的aoe
        List<AoeVersion> appRegisterVers = AoeVersionDao.getInstance(context).queryVersions(false);
        for (int i = 0; i < appRegisterVers.size(); i++)
        {
            // List.remove(Object) drops only the first occurrence of each recorded package name.
            listAll.remove(appRegisterVers.get(i).getPkgName());
            
        }
        
        return listAll;
    }
    
    /**
     * @param sendType : broadcast/service
     */
    private static String sendActionFromKeepAlive(Context ctx, String action, String sendType)
    {
        // Three cases. When no exported AoeService is running, BindAoeService is started. When
        // this app's own service is running, the action is delivered to it as a service start or a
        // broadcast, as sendType says. When another package's service is running, only the
        // broadcast mode sends anything.
        String runningPkg = findRunningAoePackage(ctx);
        Log.showTestInfo("Util", "sendActionFromKeepAlive action:" + action + ",runningpk is " + runningPkg
            + ",cur:" + ctx.getPackageName());
        
        try
        {
            if (TextUtils.isEmpty(runningPkg))
            {
                Log.showTestInfo("Util", "sendActionFromKeepAlive === pk null");
                ctx.startService(new Intent(ctx, BindAoeService.class));
                Log.showTestInfo("Util", "sendActionFromKeepAlive start ");
            }
            else if (TextUtils.equals(runningPkg, ctx.getPackageName()))
            {
                Log.showTestInfo("Util", "sendActionFromKeepAlive start type is " + sendType);
                if (TextUtils.equals(sendType, "service"))
                {
                    startAoeServiceWithAction(ctx, action);
                }
                else
                {
                    Log.showTestInfo("Util", "sendBroadcastBySelf:" + sendType);
                    sendRebindBroadcast(ctx, action);
                }
            }
            else
            {
                Log.showTestInfo("Util", "====ignorestart===,cur:" + ctx.getPackageName());
                if (TextUtils.equals(sendType, "service"))
                {
                    Log.showTestInfo("Util", "====nostart serv===,cur:" + ctx.getPackageName());
                }
                else
                {
                    Log.showTestInfo("Util", "====start tobind broadcast===,cur:" + ctx.getPackageName());
                    sendRebindBroadcast(ctx, action);
                }
            }
            
        }
        catch (Exception e)
        {
            Log.showTestInfo("Util", "sendActionFromKeepAlive err " + e.getMessage());
            e.printStackTrace();
        }
        Log.showTestInfo("Util", "sendActionFromKeepAlive start type is over ");
        
        
        // The only return is this null. The outcome is seen only in the log.
        return null;
    }
    
    public static void sendStopAoeService(Context ctx, Intent i, String from)
    {
        // A null intent sends nothing. Otherwise the caller's intent is changed in place: its
        // action is overwritten and its flags are replaced.
        if (i == null)
        {
            return;
        }
        Log.showTestInfo("Util", "sendtoAoeService,toclose ");
        i.setAction("com.aoe.action.TO_STOP_AOESERVICE");
        i.putExtra("debugfrom", from);
        setIncludeStoppedPackagesFlag(i);
        ctx.sendBroadcast(i);
        return;
    }
    
    public static Intent setIncludeStoppedPackagesFlag(Intent i)
    {
        // setFlags clears any flags the caller had already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // The same intent is returned, so the call can be chained.
        return i;
    }
    
    public static String buildAppKey(Bundle bundle)
    {
        // The key is "appid_packageName" when a package is present, else the appid alone. For
        // example, "A1" and "p.q" give "A1_p.q", and a null appid with no package gives null.
        String appid = bundle.getString("appid");
        String pkgName = bundle.getString("packageName");
        if (TextUtils.isEmpty(pkgName))
        {
            return appid;
        }
        return appid + "_" + pkgName;
    }
    
    public static String getAoeVersionKey(Context ctx, String appid)
    {
        String pkgName = null;
        // The version table is looked up first and AoeAppStore second. "-1" is returned only when
        // neither knows the appid, and the appid alone is returned when the record has no package.
        AoeVersion ver = AoeVersionDao.getInstance(ctx).getByAppId(appid);
        if (ver == null)
        {
            Log.showTestInfo("Util", "warn aoeVersion is null !");
            AoeApp app = AoeAppStore.getInstance(ctx).getByAppId(appid);
            if (app == null)
            {
                Log.showTestInfo("Util", "warn aoeApp is null !");
                return "-1";
            }
            pkgName = app.getPkgName();
        }
        else
        {
            pkgName = ver.getPkgName();
        }
        if (TextUtils.isEmpty(pkgName))
        {
            Log.showTestInfo("Util", "warn pakName is null !");
            return appid;
        }
        return appid + "_" + pkgName;
    }
    
    public static boolean hasHighAoeService(Context context)
    {
        // True when at least one running AoeService package is missing from the version table.
        List<String> list = listRunningAoePackages(context);
        if (list.size() > 0)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isHighAoeServiceRunning(Context context, String pkg)
    {
        // True only when pkg itself is among the running AoeService packages that have no version
        // record.
        List<String> list = listRunningAoePackages(context);
        if (list.size() > 0)
        {
            Log.showTestInfo("Util", "checkHighAoeService " + list.toString());
            if (list.contains(pkg))
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static String getRomName()
    {
        // Checks run in this order and the first hit wins. Returns null when nothing matches.
        String rom = Build.DISPLAY;
        if (TPUtil.isEMUI())
        {
            // 华为EMUI
            return "EMUI";
        }
        // This manufacturer test is case-sensitive. The VIVO and OPPO tests below upper-case the
        // name first.
        if (Build.MANUFACTURER.contains("Xiaomi"))
        {
            // 小米MIUI
            return "MIUI";
        }
        // FLYME is found in the build display string, not in the manufacturer.
        if (rom.toUpperCase().contains("FLYME"))
        {
            // 魅族FLYME
            return "FLYME";
        }
        if (Build.MANUFACTURER.toUpperCase().contains("VIVO"))
        {
            // VIVO
            return "Funtouch";
        }
        if (Build.MANUFACTURER.toUpperCase().contains("OPPO"))
        {
            // OPPO
            return "Color";
        }
        
        return null;
    }
    
    /**
     * 显示自定义透传通知
     */
    public static void showCommNotification(Context context, Intent intent, String content)
    {
        try {
            String packageName = context.getPackageName();
            // Layout, view ids and the icon are looked up by name in the host package. A missing
            // one comes back as id 0 from getIdentifier.
            int layoutId =
                context.getResources().getIdentifier("aoe_comm_noti", "layout", packageName);
            int linearLayoutId =
                context.getResources().getIdentifier("ll_aoe_comm_noti", "id", packageName);
            int imageId =
                context.getResources().getIdentifier("iv_noti_icon", "id", packageName);
            int titleId =
                context.getResources().getIdentifier("tv_noti_title", "id", packageName);
            int timeId =
                context.getResources().getIdentifier("tv_noti_time", "id", packageName);
            int contentId =
                context.getResources().getIdentifier("tv_noti_content", "id", packageName);
            int actionIcon = context.getResources().getIdentifier("aoe_comm_icon", "drawable", packageName);
            
            RemoteViews rv = new RemoteViews(packageName, layoutId);
            
            android.view.WindowManager wm =
                (android.view.WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), actionIcon);
            // Without the icon drawable the method returns quietly and no notification is shown.
            if (bitmap == null)
            {
                Log.showTestInfo("Util", "bitmap is null");
                return;
            }
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int bitmapWidth = bitmap.getWidth();
            // The icon is scaled to one eighth of the screen width. For example, a 1080 px screen
            // and a 144 px bitmap give a scaled width of 135 and a scale of 0.9375, applied to
            // both axes.
            int scaledWidth = screenWidth / 8;
            float scale = (float)scaledWidth / bitmapWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmap.getHeight(), matrix, true);
            
            rv.setTextViewText(titleId, "消息提醒");
            rv.setTextViewText(
                timeId,
                new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
            rv.setTextViewText(contentId, content + "有新消息！");
            rv.setImageViewBitmap(imageId,resizedBitmap);
            
            // A random value in 0 to 999 serves as both the PendingIntent request code and the
            // notification id. Separate notifications normally stay apart, but equal draws share
            // an id.
            int notiClick = (int)(Math.random() * 1000);
            Intent otherIntent = new Intent("com.aoe.action.CANCEL_COMM_NOTI");
            otherIntent.putExtra("notiClick", notiClick);
            otherIntent.putExtra("packageName", context.getPackageName());
            Bundle data = new Bundle();
            // The caller's intent is wrapped in a Bundle under "AOE", so the CANCEL_COMM_NOTI
            // receiver can cancel notification notiClick and then act on it.
            data.putParcelable("intentKey", intent);
            otherIntent.putExtra("AOE", data);
            rv.setOnClickPendingIntent(
                linearLayoutId,
                PendingIntent.getBroadcast(context, notiClick,
                    otherIntent, PendingIntent.FLAG_ONE_SHOT));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContent(rv).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_DEFAULT).setSmallIcon(actionIcon);
            Notification n = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notiClick, n);
        } catch (Exception e)
        {
            Log.showTestInfo("Util", "showCommNoti Excepton " + e);
        }
        
        
        
    }
    
    /**
     * 启动AoePushActivity
     */
    public static void startAoePushActivity(Context context, String packageName, int activeType)
    {
        // The activity is addressed by explicit class in packageName. FLAG_ACTIVITY_NEW_TASK is
        // needed when context is not an Activity, and NO_HISTORY keeps the activity off the back
        // stack once the user leaves it. Failures are only logged.
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, "com.cmcc.aoe.activity.AoePushActivity");
            intent.putExtra("active_type", activeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (Exception e)
        {
            Log.showTestInfo("Util", "startAoePushActivity Exception=" + e);
        }
        
        
    }
    
    /**
     * 启动AoePushActivity并携带事件
     */
    public static void startAoePushActivityWithEvent(Context context, String packageName, int activeType, String event)
    {
        // Same launch as startAoePushActivity, with the event text added as the active_event
        // extra.
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, "com.cmcc.aoe.activity.AoePushActivity");
            intent.putExtra("active_type", activeType);
            intent.putExtra("active_event", event);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (Exception e)
        {
            Log.showTestInfo("Util", "startAoePushActivity Exception=" + e);
        }
    }
    
    /**
     * 检查设备是否root
     * 
     * @return true root，false 没有root
     */
    public static boolean isDeviceRooted()
    {
        // Counts the device as rooted only when an su binary exists at one of the two fixed system
        // paths. An exception while checking leaves the result false.
        boolean root = false;
        try {
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists()))
            {
                root = false;
            }
            else
            {
                root = true;
            }
        } catch (Exception e)
        {
            
        }
        return root;
    }
}
