/*
 * Turns Base32-encoded JSON push payloads into either a posted system notification or an immediate
 * broadcast to the app's NotifyCationReceiver. showNotification and handleNotificationClick both
 * decode desc and call buildPushIntent, which fills in extras by push type. The first wraps that
 * intent in a PendingIntent behind a notification; the second sends it at once with click extras
 * added. getTaskId reads only the taskId field of the same kind of payload. The only outside state
 * involved is the stored channel ID and TP push type, read through AoiPushSetting.
 */
package com.cmcc.aoe.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ReceiverRegistry;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationHandler{

    /**
     * Boxed Integers compared against a primitive int pushType. The == tests unbox them and equals
     * boxes the int, so every test compares by value. Values 0 and 4 have no branch in
     * buildPushIntent and get only the base extras.
     */
    public static final Integer PUSH_TYPE_DEFAULT = 0;
    public static final Integer PUSH_TYPE_SILENT = 1;
    public static final Integer PUSH_TYPE_PLAIN = 2;
    public static final Integer PUSH_TYPE_URL = 3;
    public static final Integer PUSH_TYPE_4 = 4;
    public static final Integer PUSH_TYPE_DIALOG = 5;
    public static final Integer PUSH_TYPE_DOWNLOAD = 6;
    public static final Integer PUSH_TYPE_INTENT_DATA = 7;

    /**
     * Decodes desc as Base32 UTF-8 JSON and posts a notification whose tap broadcasts to
     * NotifyCationReceiver. Silent pushes post nothing, and neither does a desc that is not
     * Base32 JSON.
     */
    public static void showNotification(final Context context, final int pushType, final String desc, final String msgId, final String taskId, final String appid, final int icontype){
        if(!PUSH_TYPE_SILENT.equals(pushType)){
            NotificationManager noti = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String decodedStr=null;
            try {
                // Any character outside a-z, A-Z and 2-7, or stray trailing bits, throws here, and
                // the method returns before any intent or notification is built.
                decodedStr= Base32Decoder.decodeString(desc);
                Log.showTestInfo("PushTypeHandler", decodedStr);
            } catch (UnsupportedEncodingException e) {
                Log.showTestInfo("PushTypeHandler", "UnsupportedEncodingException"+e.getMessage());
                return;
            }
            try {
                // The payload must carry title, text, logo, isRing and isVibrate. A missing or
                // mistyped field throws JSONException, which the catch at the end handles, so no
                // notification appears.
                final JSONObject container=new JSONObject(decodedStr);
                final String  title=container.getString("title");
                final String text=container.getString("text");
                // the logo field must be present even though its value is not used
                container.getString("logo");
                final boolean isRing=container.getBoolean("isRing");
                final boolean isVibrate=container.getBoolean("isVibrate");
                // The one resource ID serves as the small icon and is also decoded into the
                // large-icon bitmap.
                final int logoId=AoeUtil.getAppIconResId(context,appid);
                Log.showTestInfo("PushTypeHandler", "appid:"+appid);
                // A mismatch with the manifest appid, or a null appid, is only logged; the
                // notification is still built with the appid as passed.
                if(appid!=null){
                    if(!AoeUtil.getAppIdFromManifest(context).equals(appid)){
                        Log.showTestInfo("PushTypeHandler", "warn====errorappid:"+appid);
                    }
                }else{
                    Log.showTestInfo("PushTypeHandler", "warn====errorappidnull:");
                }
                // Null means buildPushIntent found required data for this push type empty or
                // missing, so nothing is posted.
                Intent intent=buildPushIntent(context, pushType, container, appid);
                if(intent==null){
                    return;
                }
                intent.putExtra("msgId",msgId);
                intent.putExtra("taskId",taskId);
                // Lets the broadcast reach the receiver even while the app's package is in the
                // stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                Log.showTestInfo("PushTypeHandler", "msgId:"+msgId);
                // Math.random() * 1000, truncated, gives 0 to 999 (0.4567 gives 456). This one
                // number is both the PendingIntent request code and the notification ID. With
                // FLAG_CANCEL_CURRENT, an earlier PendingIntent with the same code and an equal
                // intent is cancelled first.
                final int reqid=(int)(Math.random()*1000);
                Log.showTestInfo("PushTypeHandler", "===notify reqid:"+reqid);
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        reqid, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // Builds the defaults bitmask: with both flags true it is DEFAULT_SOUND |
                // DEFAULT_VIBRATE, and with both false it stays 0.
                int defaults = 0;
                if(isRing){
                    defaults |= Notification.DEFAULT_SOUND;
                }
                if(isVibrate){
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
                Notification compatNotification = null;
                // From API 26 a notification is posted on a channel; older releases take the
                // NotificationCompat branch without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = AoiPushSetting.PstSharedPreferences.getChannelId(context);
                    // A channel is created only when no channel ID is stored; its ID is "PUSH"
                    // plus appid, so appid 123 gives PUSH123. Creating a channel whose ID already
                    // exists keeps its earlier sound and vibration, so the first push's isRing and
                    // isVibrate decide those settings for later pushes on that channel.
                    if(TextUtils.isEmpty(channelId)){
                        channelId = "PUSH"+appid;
                        String channelName = "有推消息推送";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        notificationChannel.setDescription(channelName);
                        notificationChannel.enableLights(false);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.setBypassDnd(true);
                        if (isVibrate) {
                            notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
                        }
                        notificationChannel.enableVibration(isVibrate);
                        Log.i("mlog","====== isVibrate " + isVibrate + " ,isRing "+  isRing);
                        // Without ring, the channel gets no sound and is set to IMPORTANCE_LOW
                        // before it is created. With ring, it uses the system default notification
                        // sound.
                        if(!isRing){
                            notificationChannel.setSound(null, null);
                            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                        }else{
                            Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                            notificationChannel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                        }
                        noti.createNotificationChannel(notificationChannel);
                    }
                    Log.showTestInfo("PushTypeHandler", "channelId " + channelId);
                    // Uses the resolved channelId, whether it was stored or just created above.
                    Notification.Builder notification = new Notification.Builder(context, channelId);
                    notification.setContentIntent(pendingIntent)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setDefaults(defaults)
                            .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_HIGH);//设置高优先级
                    notification.setSmallIcon(logoId);
                    notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), logoId));
                    compatNotification = notification.build();
                }else {
                    // The pre-O builder takes no channel ID; in this branch, sound and vibration
                    // come only from the defaults mask.
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
                    notification.setContentIntent(pendingIntent)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setDefaults(defaults)
                            .setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_HIGH);//设置高优先级
                    notification.setSmallIcon(logoId);
                    notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), logoId));
                    compatNotification = notification.build();
                }
                Log.showTestInfo("PushTypeHandler", "icontype = " + icontype);
                // Posting under reqid means a later push that draws the same reqid replaces this
                // notification instead of adding a second one.
                noti.notify(reqid, compatNotification);
            } catch (JSONException e) {
                Log.showTestInfo("PushTypeHandler", "===make notify errr:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns "" for a null or empty desc and for invalid Base32, but null when the decoded text
     * is not JSON or lacks taskId, so callers see two different empty results.
     */
    public static String getTaskId(String desc){
        if(desc!=null&&!"".equals(desc)){
            String decodedStr=null;
            String taskId;
            try {
                decodedStr= Base32Decoder.decodeString(desc);
                taskId=null;
            } catch (UnsupportedEncodingException e) {
                return  "";
            }
            try {
                final JSONObject container=new JSONObject(decodedStr);
                try {
                    taskId=container.getString("taskId");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return taskId;
        }
        return "";
    }

    /**
     * Sends the push intent as a broadcast at once, without posting a notification, after adding
     * the click extras key_activate, tp_os_name and KEY_NOTI_ACTION.
     */
    public static void handleNotificationClick(final Context context,final int pushType, final String desc, final String appid, final String msgId, final String taskId, final String action){
        ReceiverRegistry.registerReceivers(context);
        String decodedStr=null;
        try {
            decodedStr= Base32Decoder.decodeString(desc);
            Log.showTestInfo("PushTypeHandler", decodedStr);
        } catch (UnsupportedEncodingException e) {
            Log.showTestInfo("PushTypeHandler", "handleNoti UnsupportedEncodingException"+e.getMessage());
        }
        try {
            JSONObject container = new JSONObject(decodedStr);
            Intent intent=buildPushIntent(context, pushType, container, appid);
            if(intent==null){
                return;
            }
            // A null or empty action becomes "activate".
            intent.putExtra("key_activate", TextUtils.isEmpty(action) ? "activate":action);
            intent.putExtra("msgId",msgId);
            intent.putExtra("taskId",taskId);
            intent.putExtra("tp_os_name", AoiPushSetting.PstSharedPreferences.getTpPushType(context));
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            Log.showTestInfo("PushTypeHandler", "msgId:"+msgId);
            intent.putExtra("KEY_NOTI_ACTION", "noti_action");
            context.sendBroadcast(intent);
            Log.showTestInfo("PushTypeHandler", "handle tpnotity sendBroadcast");
        } catch (Exception e) {
            Log.showTestInfo("PushTypeHandler", "handleNoti ===make notify errr:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Targets NotifyCationReceiver in this app's own package by explicit component, with an action
     * made by appending appid to a fixed prefix; a null appid appends the text null. Extras then
     * depend on pushType. It returns null when required data is empty or no package is found, and
     * it passes a JSONException from getString on an absent key up to the caller.
     */
    private static Intent buildPushIntent(final Context context, final int pushType, JSONObject container, final String appid) throws JSONException {
        final String  action="com.synolor.receiver.appid."+appid;
        final String  packNamePost=context.getPackageName();
        final Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(packNamePost, "com.cmcc.aoe.receiver.NotifyCationReceiver"));
        intent.putExtra(Params.APP_ID_KEY, appid);
        if (pushType == PUSH_TYPE_PLAIN) {
            intent.putExtra("pushType", PUSH_TYPE_PLAIN);
        } else if (pushType == PUSH_TYPE_URL) {
            // getString throws JSONException when url is absent, and each caller's catch handles
            // it, so a URL push without a url is never shown or sent.
            final String url=container.getString("url");
            if(url==null){
                return null;
            }
            intent.putExtra("pushType", PUSH_TYPE_URL);
            intent.putExtra("url", url);
        }else if(pushType==PUSH_TYPE_DIALOG){
            final String url=container.getString("url");
            // optString returns "" when add_html_url is absent, so the field is optional.
            final String addHtmlUrl = container.optString("add_html_url");
            // The dialog type also needs a package found for appid; when the lookup gives null, no
            // intent is built.
            String packageName=AoeUtil.findPackageByAppId(context,appid);
            if(url==null||packageName==null){
                Log.showTestInfo("PushTypeHandler", "===warn open appid==="+appid);
                return null;
            }
            intent.putExtra("pushType", PUSH_TYPE_DIALOG);
            intent.putExtra("url", url);
            intent.putExtra("add_html_url_bundle", addHtmlUrl);
            intent.putExtra(Params.KEY_APP_PACKAGE, packageName);
        }else if(PUSH_TYPE_DOWNLOAD.intValue()==pushType){
            // All six download fields are read with getString, so each must be present, or the
            // JSONException stops the whole push.
            final String url=container.getString("url");
            final String dialogTitle=container.getString("dialogTitle");
            final String dialogMsg=container.getString("dialogMsg");
            final String loadTitle=container.getString("loadTitle");
            final String leftButton=container.getString("leftButton");
            final String rightButton=container.getString("rightButton");
            if(url==null){
                return null;
            }
            intent.putExtra("pushType", PUSH_TYPE_DOWNLOAD);
            intent.putExtra("url", url);
            intent.putExtra("dialogTitle", dialogTitle);
            intent.putExtra("dialogMsg", dialogMsg);
            intent.putExtra("loadTitle", loadTitle);
            intent.putExtra("leftButton", leftButton);
            intent.putExtra("rightButton", rightButton);
        }else if(PUSH_TYPE_INTENT_DATA == pushType){
            String intentData = container.optString("intentData");
            String addHtmlUrl = container.optString("add_html_url");

            // A non-empty intentData is passed on alone. Otherwise url and a package name are
            // required: pkg_name is used first, and the appid lookup only when it is empty. params
            // is optional and may be "".
            if(!TextUtils.isEmpty(intentData)){
                intent.putExtra("intentData", intentData);
            }else{
                final String url = container.getString("url");
                final String urlParam = container.optString("params");
                String pkgName = container.optString("pkg_name");
                if(TextUtils.isEmpty(pkgName)){
                    pkgName=AoeUtil.findPackageByAppId(context,appid);
                }
                if(TextUtils.isEmpty(url) || TextUtils.isEmpty(pkgName)){
                    Log.showTestInfo("PushTypeHandler", "=== type 7 error info not available open , appid==="+appid);
                    return null;
                }
                intent.putExtra("url", url);
                intent.putExtra("params", urlParam);
                intent.putExtra("pkg_name", pkgName);
                Log.showTestInfo("PushTypeHandler","pushType7 OPEN_ACTIVITY_OR_OPEN_URL >>> url:"+url+",htmlurl:"+addHtmlUrl+",urlParam:"+urlParam+",pkgNmae:"+pkgName);
            }
            // Set on both routes; add_html_url_bundle carries "" when the payload had no
            // add_html_url.
            intent.putExtra("pushType", PUSH_TYPE_INTENT_DATA);
            intent.putExtra("add_html_url_bundle", addHtmlUrl);
        }
        return intent;
    }
}
