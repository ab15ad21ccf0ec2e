/*
 * Receives callbacks from the Meizu push SDK through MzPushMessageReceiver. Most callbacks only
 * log. onRegisterStatus forwards a non-empty push id to TPUtil.handleToken. Notification arrival
 * and click both go through sendMsg, tagged "17" and "18". sendMsg parses the message's
 * self-defined JSON content. On a click whose clickType is "3" it opens AoePushActivity, or the
 * app's launch activity as a fallback. It then reports the event through TPUtil.formatLogCont when
 * a token is stored.
 */
package com.cmcc.aoe.tp.flyme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 魅族接收用户点击类
 *
 */
public class FlymePushReceiver extends MzPushMessageReceiver {
    private static final String TAG = "FlymePushReceiver";

    @Override
    @Deprecated
    public void onRegister(Context context, String pushId) {
        Log.i(TAG, "onRegister = " + pushId);
    }

    @Override
    public void onMessage(Context context, String s) {
        Log.i(TAG, "onMessage String = " + s);
    }

    @Override
    public void onMessage(Context context, String message, String platformExtra) {
        Log.showTestInfo(TAG, "onMessage = " + message+platformExtra);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        String message = intent.getExtras().toString();
        Log.showTestInfo(TAG, "onMessage Intent = " + message);
    }

    @Override
    @Deprecated
    public void onUnRegister(Context context, boolean s) {
        Log.i("mlog", "onUnRegister = " + s);
        //设备取消注册回调
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

        Log.showTestInfo(TAG, "onPushStatus = " + pushSwitchStatus);
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        //获得PUSHID
        Log.showTestInfo(TAG,"onRegisterStatus = "+registerStatus);
        String token = registerStatus.getPushId();
        // An empty push id returns early, so handleToken only ever receives a real id.
        if(TextUtils.isEmpty(token)){
            return;
        }
        // The push id gets the prefix "TP02" and is sent with the app's own appid from the
        // manifest; for example, id "abc" becomes "TP02abc".
        TPUtil.getInstance().handleToken(context,TPUtil.getMyAppidFromManifest(context),"TP02"+token);

    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        Log.i("mlog", "onUnRegisterStatus = " + unRegisterStatus);
        //设备取消注册之后的回调
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        Log.showTestInfo(TAG, "onSubTagsStatus = " + subTagsStatus);
        //设备订阅的回调

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        Log.showTestInfo(TAG, "onSubAliasStatus = " + subAliasStatus);
        //设备别名订阅回调

    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        Log.showTestInfo(TAG, "onUpdateNotificationBuilder = " + pushNotificationBuilder);

    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // Arrival uses type "17", which never meets the click condition in sendMsg, so it only
        // reaches the reporting step.
        sendMsg(context,mzPushMessage,"17");

    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {

        // Type "18" is the only type for which sendMsg can start an activity.
        sendMsg(context,mzPushMessage,"18");

    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        Log.showTestInfo(TAG, "onNotificationDeleted = " + mzPushMessage.toString());
    }

    /**
     * The service call comes first, so it runs even when the content turns out to be malformed.
     */
    private synchronized void sendMsg(final Context context, MzPushMessage mzPushMessage, String type) {
        Log.showTestInfo(TAG,"flyme msg = "+mzPushMessage);
        TPUtil.getInstance().startService2InitTpPush(context,false);
        //获取自定义参数
        String contentString = mzPushMessage.getSelfDefineContentString();
        try {
            JSONObject jsonInfo1;
            JSONObject osonData;
            // A null or non-JSON content string throws JSONException; the outer catch only logs
            // it, so nothing is launched or reported.
            osonData = new JSONObject(contentString);
            // getString throws when the key is absent, which ends in the outer catch; the isEmpty
            // check only handles a present but empty value.
            String clickType = osonData.getString("clickType");
            if(TextUtils.isEmpty(clickType)){
                return;
            }
            // jsonInfo is a JSON string nested inside the outer object and is parsed a second
            // time. A missing taskId, msgId or mseq aborts before any launch or report.
            jsonInfo1 = new JSONObject(osonData.getString("jsonInfo"));
            String taskid = jsonInfo1.getString("taskId");
            String msgid = jsonInfo1.getString("msgId");
            String mseq = jsonInfo1.getString("mseq");

            // Both conditions are needed: an arrival with clickType "3", or a click with any other
            // clickType, skips straight to reporting.
            if ("3".equals(clickType) && "18".equals(type)) {
                String property = jsonInfo1.getString("pushProperty");
                String pushType = jsonInfo1.getString("pushType");
                Log.showTestInfo(TAG, "handle flyme click property=" + property +" ,pushType="+pushType);
                // If either value is empty, the else branch opens the app's launch activity
                // instead.
                if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(pushType)) {
                    try {
                        Intent clickIntent = new Intent();
                        clickIntent.putExtra("active_type", 2004);
                        Bundle bundle = new Bundle();
                        bundle.putString("mseq", mseq);
                        bundle.putString("taskId", taskid);
                        bundle.putString("msgId", msgid);
                        bundle.putString("pushProperty", property);
                        // A non-numeric pushType makes Integer.valueOf throw
                        // NumberFormatException, which lands in the inner catch and falls back to
                        // the launch activity.
                        bundle.putInt("pushType",Integer.valueOf(pushType));
                        bundle.putString("key_activate", type);

                        clickIntent.putExtra("key_bundle", bundle);
                        clickIntent.setClassName(context.getPackageName(), "com.cmcc.aoe.activity.AoePushActivity");
                        // FLAG_ACTIVITY_NEW_TASK is required because the context is a receiver
                        // context, not an Activity; NO_HISTORY keeps the target off the back
                        // stack.
                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(clickIntent);
                    } catch (Exception e) {
                        // The fallback launches the package's default launcher activity so the
                        // click still opens the app.
                        Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        context.startActivity(newIntent);
                        Log.showTestInfo(TAG, "flyme start activity error");
                    }
                } else {
                    Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    context.startActivity(newIntent);

                }

            }
            // The report runs for both arrival and click, but only when a token is stored. The
            // timestamp pattern yyyyMMddHHmmss gives 14 digits, from year to second, in local
            // time.
            String token = AoiPushSetting.PstSharedPreferences.getToken(context);
            if(!TextUtils.isEmpty(token)) {
                Log.showTestInfo(TAG, "formatLogCont log misgid =" + msgid);
                TPUtil.getInstance().formatLogCont(context, TPUtil.getMyAppidFromManifest(context), token,
                        type, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())), taskid, msgid);
            }else{
                Log.showTestInfo(TAG, "token is null ,don't formatLogCont log misgid =" + msgid);
            }
            Log.i(TAG, "mlog FLYME sendMsg taskid=" + taskid + " ,msgid=" + msgid + " ,mseq=" + mseq+",type"+type);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "FLYME sendMsg JSONException=" + e);
        }
    }
}
