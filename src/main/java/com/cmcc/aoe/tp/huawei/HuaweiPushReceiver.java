/*
 * Receives HMS push callbacks through PushReceiver. onToken forwards the Huawei token with a
 * "TP01" prefix, unless an error flag was stored earlier; in that case it reports the existing
 * token through AoiCallback. onPushMsg decodes the payload as a UTF-8 JSON array. A payload that
 * is not an array goes raw to handlePushMsg; an array goes to sendMsg with "13". onEvent, on a
 * notification open or button click, cancels the notification and sends its pushMsg array with
 * "11". sendMsg handles each array element by type and reports it through formatLogCont when a
 * token is stored.
 */
package com.cmcc.aoe.tp.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.huawei.hms.support.api.push.PushReceiver;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为PUSH厂商实现类
 *
 */
public class HuaweiPushReceiver extends PushReceiver {
    private static final String TAG = "HuaweiPushReceiver";

    @Override

    public void onToken(Context context, String token, Bundle extras) {
        try {
            String errorCode = AoiPushSetting.PstSharedPreferences.getTPPushErrorFlag(context);
            // A null extras bundle throws here; the outer catch only logs it, so no token is
            // reported.
            String belongId = extras.getString("belongId");
            Log.i(TAG, context.getPackageName() + " , belongId:" + belongId + " ,TPToken:" + token + " ,errorCode" + errorCode);

            //已记录连接错误时不再上报第三方token
            if (TextUtils.isEmpty(errorCode)) {
                // An empty token is dropped; otherwise, for example, "xyz" is sent as "TP01xyz"
                // with the app's own appid.
                if (!TextUtils.isEmpty(token)) {
                    TPUtil.getInstance().handleToken(context, TPUtil.getMyAppidFromManifest(context), "TP01" + token);
                }
            } else {
                // The error path matches HuaweiCallback.processError: onInit(0, stored token) runs
                // only when both the token and the callback exist.
                String aoeToken = AoiPushSetting.PstSharedPreferences.getToken(context);
                AoiCallback callback = AoiSDK.getAoiCallback();
                if (!TextUtils.isEmpty(aoeToken) && callback != null) {
                    callback.onInit(0, aoeToken);
                }
            }
        } catch (Exception e) {
            Log.showTestInfo(TAG, "huawei onToken ERROR ," + e);
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        String msgStr = null;
        JSONArray json = null;
        try {
            msgStr = new String(msg, "UTF-8");
            // A payload that is not a JSON array, such as plain text or a JSON object, throws
            // JSONException and is passed as raw bytes to handlePushMsg; only arrays reach
            // sendMsg.
            json = new JSONArray(msgStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            //透传处理(用户可以在此自定义处理方法)
            TPUtil.getInstance().handlePushMsg(context, msg);
            Log.showTestInfo(TAG, "huawei onPushMsg msg=" + msgStr);
            return true;
        }
        sendMsg(context, json, "13");
        return true;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Log.i(TAG, "huawei receiver onEvent");
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // The default 0 is returned when the id is absent, and 0 skips the cancel.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            if (notifyId != 0) {
                //取消此条通知栏消息
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String msg = extras.getString("pushMsg");
            try {
                // A null or malformed pushMsg throws JSONException, which is only logged, so
                // nothing is launched or reported.
                JSONArray json = new JSONArray(msg);
                sendMsg(context, json, "11");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, "onEvent JSONException=" + e);
            }
        }
        // The superclass handler runs for every event, including ones not handled above.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean state) {
        Log.showTestInfo(TAG, "Push连接状态为:" + state);
    }

    private synchronized void sendMsg(Context context, JSONArray json, String type) {
        Log.i(TAG, "sendMsg:" + json.toString());
        TPUtil.getInstance().startService2InitTpPush(context, false);
        if (json != null) {
            try {
                // One try surrounds the whole loop, so an exception stops all later elements. For
                // example, if the second of three elements lacks msgId, the first is reported and
                // the third is never reached.
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObj = json.getJSONObject(i);
                    // taskId, msgId and mseq are required in every element, whatever the type.
                    String taskid = jsonObj.getString("taskId");
                    String msgid = jsonObj.getString("msgId");
                    String mseq = jsonObj.getString("mseq");

                    // Type "13" comes from onPushMsg. The element's "msg" string is re-encoded as
                    // UTF-8 for handlePushMsg, and a missing msg throws into the outer catch.
                    if ("13".equals(type)) {
                        // 透传处理(用户可以在此自定义处理方法)
                        String msgStr = jsonObj.getString("msg");
                        if (!TextUtils.isEmpty(msgStr)) {
                            TPUtil.getInstance().handlePushMsg(context, msgStr.getBytes("UTF-8"));
                        }
                        Log.showTestInfo(TAG, "huawei handlePushMsg msg=" + msgStr);
                    } else if ("11".equals(type)) {
                        //处理消息
                        // 获取自定义参数
                        try {
                            // The inner try means a missing pushType or pushProperty, or a
                            // non-numeric pushType, only skips the launch; reporting still runs
                            // for this element.
                            String pushType = jsonObj.getString("pushType");
                            String property = jsonObj.getString("pushProperty");
                            if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(pushType)) {
                                Intent clickIntent = new Intent();
                                clickIntent.putExtra("active_type", 2004);
                                Bundle bundle = new Bundle();
                                bundle.putString("mseq", mseq);
                                bundle.putString("taskId", taskid);
                                bundle.putString("msgId", msgid);
                                bundle.putString("pushProperty", property);
                                bundle.putInt("pushType", Integer.valueOf(pushType));
                                bundle.putString("key_activate", type);

                                clickIntent.putExtra("key_bundle", bundle);
                                clickIntent.setClassName(context.getPackageName(), "com.cmcc.aoe.activity.AoePushActivity");
                                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                context.startActivity(clickIntent);
                            }
                        } catch (Exception e) {
                            Log.showTestInfo(TAG, "parse pushMsg Exception " + e);
                        }

                    }
                    // The token is read again for each element, and without one the element is
                    // only logged.
                    String token = AoiPushSetting.PstSharedPreferences.getToken(context);
                    if (!TextUtils.isEmpty(token)) {
                        Log.showTestInfo(TAG, "formatLogCont log misgid =" + msgid);
                        TPUtil.getInstance().formatLogCont(context, TPUtil.getMyAppidFromManifest(context), token,
                                type, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())), taskid, msgid);
                    } else {
                        Log.showTestInfo(TAG, "token is null ,don't formatLogCont log misgid =" + msgid);
                    }

                    Log.showTestInfo(TAG, "huawei sendMsg taskid=" + taskid + " ,msgid=" + msgid + " ,mseq=" + mseq + ",type" + type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.showTestInfo(TAG, "onPushMsg JSONException=" + e);
            }

        }
    }

}
