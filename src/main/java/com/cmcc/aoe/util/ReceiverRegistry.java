/*
 * Registers nine broadcast receivers at runtime against the given context. Each receiver is held
 * in a public static field, so the same instances can later be passed to unregisterReceiver.
 * registerReceivers does its work only on Android 8.0 (API 26) or later, where most implicit
 * broadcasts no longer reach manifest-declared receivers; on older versions it registers nothing.
 * Each receiver gets its own IntentFilter, built from system actions, app-specific actions or
 * data-SMS port filters.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;

import com.cmcc.aoe.receiver.AoeNetReceiver;
import com.cmcc.aoe.receiver.BootReceiver;
import com.cmcc.aoe.receiver.CancelNotiReceiver;
import com.cmcc.aoe.receiver.NotifyCationReceiver;
import com.cmcc.aoe.receiver.PackageReceiver;
import com.cmcc.aoe.receiver.RebindReceiver;
import com.cmcc.aoe.receiver.SMSDataReceiver;
import com.cmcc.aoe.receiver.SMSNotifyReceiver;
import com.cmcc.aoe.receiver.SMSWakeupReceiver;

/**
 * 对各种Receiver的注册.
 */
public class ReceiverRegistry {
    public static PackageReceiver packageReceiver = new PackageReceiver();
    public static BootReceiver bootReceiver = new BootReceiver();
    public static NotifyCationReceiver notifyCationReceiver = new NotifyCationReceiver();
    public static AoeNetReceiver aoeNetReceiver = new AoeNetReceiver();
    public static SMSDataReceiver smsDataReceiver = new SMSDataReceiver();
    public static SMSNotifyReceiver smsNotifyReceiver = new SMSNotifyReceiver();
    public static SMSWakeupReceiver smsWakeupReceiver = new SMSWakeupReceiver();
    public static RebindReceiver rebindReceiver = new RebindReceiver();
    public static CancelNotiReceiver cancelNotiReceiver = new CancelNotiReceiver();

    public static void registerReceivers(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 注册包更新广播
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package add and remove broadcasts carry a package: URI. Without this data scheme,
            // the filter would match none of them.
            packageFilter.addDataScheme("package");
            context.registerReceiver(packageReceiver, packageFilter);

            // 注册其他广播
            IntentFilter bootFilter = new IntentFilter();
            bootFilter.addAction(Intent.ACTION_USER_PRESENT);
            bootFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bootFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            context.registerReceiver(bootReceiver, bootFilter);

            // 注册通知栏消息广播
            IntentFilter notifyFilter = new IntentFilter();
            // The action embeds the app id read from the manifest, so each host app listens on its
            // own action name.
            notifyFilter.addAction("com.synolor.receiver.appid." + AoeUtil.getAppIdFromManifest(context));
            context.registerReceiver(notifyCationReceiver, notifyFilter);

            // register net change
            IntentFilter mfilter = new IntentFilter();
            // Connectivity changes are still delivered to runtime-registered receivers, though no
            // longer to manifest-declared ones from Android 8.0.
            mfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(aoeNetReceiver, mfilter);

            //注册二进制短信接收广播
            IntentFilter smsFilter = new IntentFilter();
            smsFilter.addAction("android.intent.action.DATA_SMS_RECEIVED");
            smsFilter.addDataScheme("sms");
            // Data SMS are matched by destination port: this filter takes 16861, and the wakeup
            // filter below takes 16860. A given message therefore reaches only one of the two
            // receivers.
            smsFilter.addDataAuthority("localhost", "16861");
            context.registerReceiver(smsDataReceiver, smsFilter);

            //监听通知sms触发的一次请求
            IntentFilter snotifyFilter = new IntentFilter();
            snotifyFilter.addAction("com.aoe.action.SMSNotify");
            context.registerReceiver(smsNotifyReceiver,snotifyFilter);

            //短信唤醒广播
            IntentFilter smsWakeFilter = new IntentFilter();
            smsWakeFilter.addAction("android.intent.action.DATA_SMS_RECEIVED");
            smsWakeFilter.addDataScheme("sms");
            smsWakeFilter.addDataAuthority("localhost", "16860");
            context.registerReceiver(smsWakeupReceiver, smsWakeFilter);

            // 注册接收重新绑定服务的广播
            IntentFilter rebindFilter = new IntentFilter();
            // One receiver handles both the rebind and the close actions, so it has to tell them
            // apart by the intent's action.
            rebindFilter.addAction("com.aoe.action.WAKEUP_APP_REBIND");
            rebindFilter.addAction("com.aoe.action.TO_CLOSE_AOE");
            context.registerReceiver(rebindReceiver,rebindFilter);

            //注册接收取消comm通道的广播.
            IntentFilter cancelNotiFilter = new IntentFilter();
            cancelNotiFilter.addAction("com.aoe.action.CANCEL_COMM_NOTI");
            context.registerReceiver(cancelNotiReceiver, cancelNotiFilter);
        }
    }
}
