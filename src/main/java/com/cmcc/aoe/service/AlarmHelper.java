/*
 * Schedules and cancels the push service's AlarmManager broadcasts: the registration timeout, the
 * heartbeat-response timeout, the repeating heartbeat, per-message send timeouts and the
 * registration-success check. A single instance holds the current PendingIntent of each alarm, so
 * each register call first cancels the alarm it replaces, and each unregister call needs that
 * stored intent to find the alarm. Registration and heartbeat alarms use wall-clock RTC_WAKEUP
 * time. The send-message and registration-success alarms use elapsed real time and setExact from
 * KitKat on.
 */
package com.cmcc.aoe.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*
 * Registers the alarms used by the push service.
 */

public class AlarmHelper {

    /**
     * Double-checked locking with a volatile field; the context of the first call is kept and
     * later contexts are ignored.
     */
    private static volatile AlarmHelper instance;

    private Context context;

    /**
     * Each field holds the last PendingIntent for its alarm. Fixed request codes 1000, 1001 and
     * 1002 keep the heartbeat, registration-timeout and heartbeat-timeout intents from matching
     * one another.
     */
    private PendingIntent heartbeatIntent;

    private PendingIntent heartTimeoutIntent;

    PendingIntent regSuccessIntent;

    private PendingIntent regTimeoutIntent;

    /**
     * Maps a message sequence to its timeout intent, so each pending message can be cancelled on
     * its own; it is only touched inside synchronized methods.
     */
    private Map<String, PendingIntent> sendMsgIntents = new HashMap<String, PendingIntent>();

    public static AlarmHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmHelper.class) {
                if (instance == null) {
                    instance = new AlarmHelper(context);
                }
            }
        }
        return instance;
    }

    private AlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * Register alarm to check the register operation fails or not
     */
    public void registerRegTimeout() {
        unRegisterRegTimeout();
        String retry = AoiPushSetting.readRetry(context);
        // The retry setting is in seconds; empty or null gives 30 s, and "45" gives 45000 ms. A
        // value that is not a number makes Integer.valueOf throw NumberFormatException.
        int time = (null == retry || "".equals(retry)) ? 30 * 1000 : Integer.valueOf(retry) * 1000;
        Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys.allregtimeout");
        intent.putExtra("com.synolor.aoe.prod.wakeupsys.allregtimeout", "reg");
        intent.putExtra("com.synolor.aoe.bundlekey.packname", context.getPackageName());
        intent.setPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier intent with this request code, so only the latest
        // extras are delivered.
        regTimeoutIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1001, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, this.regTimeoutIntent);
    }

    /**
     * Cancel alarm that checks the register operation
     */
    public void unRegisterRegTimeout() {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Before any registration there is no stored intent, so there is nothing to cancel.
            if (regTimeoutIntent == null) {
                return;
            }
            alarmManager.cancel(regTimeoutIntent);
        } catch (Exception e) {
            Log.e("AlarmHelper", "unRegisterRegTimeout Exception >>> " + e.getMessage());
        }

    }

    /**
     * Register alarm to check the response of heartbeat
     */
    public void registerHeartTimeout() {
        unRegisterHeartTimeout();
        Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys.timeout");
        intent.putExtra("com.synolor.aoe.prod.wakeupsys.timeout", "heart");
        intent.putExtra("com.synolor.aoe.bundlekey.packname", context.getPackageName());
        intent.setPackage(context.getPackageName());
        heartTimeoutIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1002, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The heartbeat-response timeout is fixed at 60 s from now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000L, heartTimeoutIntent);
    }

    /**
     * Cancel alarm that check the response of heartbeat
     */
    public void unRegisterHeartTimeout() {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (heartTimeoutIntent == null) {
                return;
            }
            alarmManager.cancel(heartTimeoutIntent);
        } catch (Exception e) {
            Log.e("AlarmHelper", "unRegisterHeartTimeout Exception >>> " + e.getMessage());
        }
    }

    /**
     * Register alarm to send heartbeat cyclical
     */
    public void registerHeartbeat(String packName) {
        unRegisterHeartbeat();
        long period;
        long heartBeatTime = AoiPushSetting.readHeartBeatTime(context);
        // The stored heartbeat time is in seconds; 0 (unset) gives 590000 ms, just under ten
        // minutes, and 300 gives 300000 ms.
        if(heartBeatTime == 0){
            period = 10 * 59 * 1000;
        }else{
            period = heartBeatTime * 1000;
        }
        Log.showTestInfo("AlarmHelper","register Heartbeat period is:" + period);
        long now = System.currentTimeMillis();
        // The start time is saved before scheduling; the first alarm fires one full period after
        // this same value.
        AoiPushSetting.PstSharedPreferences.saveHeartbeatStartTime(context,now);
        Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys");
        intent.putExtra("com.synolor.aoe.prod.wakeupsys", "" + AoeUtil.getAppIdFromManifest(context));
        // A mismatch is only logged: the broadcast still goes to packName while the extra carries
        // this app's own package.
        if(!context.getPackageName().equals(packName)){
            Log.showTestInfo("AlarmHelper", "warn errr:pack Error!!!");
        }
        Log.showTestInfo("AlarmHelper", "dev110 pack:" + packName +","+context.getPackageName());
        intent.putExtra("com.synolor.aoe.bundlekey.packname", "" + context.getPackageName());
        intent.setPackage(packName);
        // FLAG_UPDATE_CURRENT keeps the matching PendingIntent and replaces its extras, so a
        // re-registration delivers the current app id.
        heartbeatIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now + period, period, heartbeatIntent);
    }

    /**
     * Cancel alarm that send heartbeat cyclical
     */
    public void unRegisterHeartbeat() {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (heartbeatIntent == null) {
                return;
            }
            alarmManager.cancel(heartbeatIntent);
        } catch (Exception e) {
            Log.e("AlarmHelper", "unRegisterHeart Exception >>> " + e.getMessage());
        }

    }

    /**
     * Register alarm to check the operation adding a client request is
     * completed in time
     * 
     * @param msgSeq
     */
    public synchronized void registerSendMsgTimeout(String msgSeq) {
        unRegisterSendMsgTimeout(msgSeq);
        Intent intent = new Intent("com.synolor.aoe.prod.send.msg.timeout");
        Bundle bundle = new Bundle();
        bundle.putString("com.synolor.aoe.prod.wakeupsys", msgSeq);
        intent.putExtra("AOE", bundle);
        // nextInt(1001) gives 0 to 1000, so request codes run from 2000 to 3000. Each message gets
        // its own intent, and the code also lengthens the delay.
        int randomCode = new Random().nextInt(1001);
        randomCode += 2000;
        Log.showTestInfo("AlarmHelper", msgSeq + "," + "regSendMsgTimeout requestCode=" + randomCode);
        PendingIntent smt_pi = PendingIntent.getBroadcast(context.getApplicationContext(), randomCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        sendMsgIntents.put(msgSeq, smt_pi);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is 3000 ms plus the request code, so it falls between 5000 and 6000 ms; code
        // 2500 fires 5.5 s after now.
        long triggerAtTime = SystemClock.elapsedRealtime() + 3 * 1000 + randomCode;
        // From KitKat on, set() may be deferred and batched, so setExact is used to fire at the
        // computed time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, smt_pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, smt_pi);
        }
    }

    /**
     * Cancel alarm that check the operation adding a client request is
     * completed in time
     * 
     * @param key
     */
    public synchronized void unRegisterSendMsgTimeout(String key) {
        try {
            Log.e("AlarmHelper", "unRegSendMsgTimeout," + key);
            // Calls for unknown or already-removed keys find no intent and return without any
            // effect.
            PendingIntent pi = sendMsgIntents.get(key);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (pi == null) {
                return;
            } else {
                Log.e("AlarmHelper", "pendingintent != null  ," + key);
                alarmManager.cancel(pi);
                // The entry is removed after cancelling so the map does not keep intents for
                // finished messages.
                sendMsgIntents.remove(key);
            }
        } catch (Exception e) {
            Log.e("AlarmHelper", "unRegSendMsgTimeout Exception >>> " + e.getMessage());
        }
    }

    /**
     * Register alarm to check the register operation completes successfully or
     * fails
     */
    public synchronized void registerRegSucceed() {
        unRegisterRegSucceed();
        Intent intent = new Intent("com.aoe.action.REG_SUCCESS");
        // Request codes here run from 3000 to 4000, and the delay is 2000 ms plus the code, so the
        // alarm fires 5 to 6 s after now.
        int randomCode = new Random().nextInt(1001);
        randomCode += 3000;
        regSuccessIntent = PendingIntent.getBroadcast(context.getApplicationContext(), randomCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + 2 * 1000 + randomCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, regSuccessIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, regSuccessIntent);
        }

    }

    /**
     * Cancel alarm check the register operation completes successfully or fails
     */
    public synchronized void unRegisterRegSucceed() {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // With no stored registration-success intent there is nothing to cancel.
            if (regSuccessIntent == null) {
                return;
            } else {
                alarmManager.cancel(regSuccessIntent);
            }
        } catch (Exception e) {
            Log.e("AlarmHelper", "unRegSucceedSchedule Exception >>> " + e.getMessage());
        }
    }
}
