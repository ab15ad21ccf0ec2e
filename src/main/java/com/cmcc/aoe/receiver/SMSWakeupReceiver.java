/*
 * Handles a wake-up data SMS for the push service: it reports any 12-digit app id found in the
 * message, then decides which push package to restart. onReceive hands both steps to the shared
 * AoiStateManager executor in that order, so the report is issued before any rebind broadcast.
 * checkAndWakeup either pokes the push package already running or, when the network is up, syncs
 * the version table and force-rebinds the preferred package. wakeupPrivateApps fans a rebind
 * broadcast out to every entry of the non-preferred version query.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cmcc.aoe.business.BusinessReport;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信拉活接收广播
 */
public class SMSWakeupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.init(context, false);
        final Context appContext = context.getApplicationContext();
        String debug = ",p:" + android.os.Process.myPid();
        Log.showTestInfo("SMSWakeupReciever","on receive wake up message SMS port = 16860" + debug+","+context.getPackageName());

        // Work runs on the executor so database and network calls stay off the main thread, and it
        // captures the application context because the receiver's own context is not meant to be
        // used after onReceive returns.
        AoiStateManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                handleDataSms(appContext, intent);
                checkAndWakeup(appContext);
            }
        });
        //被AOE自己拦截
        abortBroadcast();
    }

    /**
     * A running push package takes priority: it gets a reconnection broadcast (type 1) only when
     * it is this app itself, and other private apps are woken only if this app is configured as
     * private. With no running package the method needs a network, then rebinds the first row of
     * queryVersions(true), or this app when that row belongs to someone else.
     */
    private void checkAndWakeup(final Context appContext) {

        boolean isPrivate=AoeUtil.checkAoeServiceConfig(appContext);
        String runningPkg= AoeUtil.findRunningAoePackage(appContext);

        if (!TextUtils.isEmpty(runningPkg)){
            Log.showTestInfo("SMSWakeupReciever","=====hasrun=public");
            Intent wakeupIntent=new Intent("com.synolor.aoe.sms.reconnection");

            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 on; without it, apps in the stopped
            // state would not receive the broadcast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){ //是否是3.1或以上 兼容前台切换大法
                wakeupIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            if(appContext.getPackageName().equals(runningPkg)) {

                wakeupIntent.putExtra("key_wakeup_type", 1);
                appContext.sendBroadcast(wakeupIntent);
            }

            if (isPrivate){
                Log.showTestInfo("SMSWakeupReciever","======curprivete:"+appContext.getPackageName());

                wakeupPrivateApps(appContext);//自己是内部的就唤醒其他内部的
            }
            else {
                Log.showTestInfo("SMSWakeupReciever","======noprivete:"+appContext.getPackageName());
            }
            // Returning here means the network check and version sync below run only when no push
            // package is running.
            return;

        }

        if (NetworkUtil.isNetworkAvailable(appContext)) {
            wakeupPrivateApps(appContext);
            Log.showTestInfo("SMSWakeupReciever","Network availble,check Service..");
            //查询最新的Service
            AoeUtil.syncAllAoeVersions(appContext);
            // The version table is re-synced first so that row 0 reflects the packages currently
            // installed.
            List<AoeVersion> businessList = AoeVersionDao.getInstance(appContext).queryVersions(true);
            if (businessList.size() > 0) {
                if (businessList.get(0).getPkgName().equals(AoeUtil.getAppPackageName(appContext))){

                    //拉活本aoe而不是其他的
                    if (AoiPushSetting.readAoiGwInfo(appContext) == null){
                        Log.showTestInfo("SMSWakeupReciever"," gwinfo null");
                        return;
                    }
                    if (AoiPushSetting.readAoiGwPasskey(appContext) == null){
                        Log.showTestInfo("SMSWakeupReciever"," gwpassinfo null");
                        return;
                    }
                    AoeUtil.sendForceRebindBroadcast(appContext, businessList.get(0).getPkgName(), "smswakepuk01");
                }
                else {
                    Log.showTestInfo("SMSWakeupReciever","towakeup=== ignore117 ");
                    //其他的直接拉活自己
                    AoeUtil.sendForceRebindBroadcast(appContext, appContext.getPackageName(), "smswakepuk02");
                }


            } else {
                Log.showTestInfo("SMSWakeupReciever","warn=== why？ignore118 ");
            }


        } else {
            Log.showTestInfo("SMSWakeupReciever", "Network is no,ingnore");
        }
    }

    /**
     * 如果自己是被拉活对象，就要拉起内部的了
     * @param appContext
     */
    private void wakeupPrivateApps(Context appContext) {

        //是内部的要唤醒通知其他小弟
        List<AoeVersion> businessList = AoeVersionDao.getInstance(appContext).queryVersions(false);

        for (int i =0;i<businessList.size();i++) {
            AoeUtil.sendForceRebindBroadcast(appContext, businessList.get(i).getPkgName(), "smswakeprivate");

        }
    }


    /**
     * Other actions skip parsing only; onReceive still calls checkAndWakeup afterwards.
     */
    private void handleDataSms(Context appContext, Intent intent) {
        if (!"android.intent.action.DATA_SMS_RECEIVED".equals(intent.getAction())) {
            Log.showTestInfo("SMSWakeupReciever","ingnore handdata");
            return;
        }
        String smsContent = SmsUtil.getSmsContent(appContext, intent);
        parseSmsAppId(appContext, smsContent);

    }

    /**
     * The token falls back to "" when no stored app matches, and the report code is built from
     * "04" plus the current local time as yyyyMMddHHmmss; an empty code suppresses the report.
     */
    private void reportAppId(Context appContext, String appId) {
        String token = queryAppToken(appContext, appId);
        String code = "04";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = format.format(new Date(System.currentTimeMillis()));
        code = BusinessReport.buildReportCode(code, time);
        if (!"".equals(code))
            BusinessReport.sendReport(appId, token, code);

    }


    /**
     * 从短信内容中解析12位appid并上报
     *
     * @param text sms body
     */
    public void parseSmsAppId(Context appContext, String text) {
        if (!TextUtils.isEmpty(text)) {
            String appId = "";
            try {
                Pattern pattern = Pattern.compile("\\d{12}");
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // Round-trips the digits through bytes and UTF-8; for ASCII digits the text is
                    // unchanged.
                    appId = new String(matcher.group().getBytes(), "utf-8");
                }

                if (!TextUtils.isEmpty(appId)) {
                    //appId不为空，则朝服务器端报表
                    Log.showTestInfo("SMSWakeupReciever","parse appid:" + appId);
                    reportAppId(appContext, appId);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.showTestInfo("SMSWakeupReciever","SMS Wakeup Data is parse error...");
            }
        }
    }

    /**
     * Returns the token exactly as stored, without the AppIdCodec.decode step that
     * AoeHelperInternal.getToken applies.
     */
    private String queryAppToken(Context appContext, String appId) {
        String token = "";
        AoeApp aoeApp = AoeAppStore.getInstance(appContext).getByAppId(appId);
        if (null != aoeApp) {
            token = aoeApp.getToken();
        }
        return token;
    }


}
