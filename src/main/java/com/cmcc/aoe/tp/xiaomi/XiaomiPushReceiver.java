/*
 * Receives callbacks from the Xiaomi push SDK and forwards them into the AOE layer through TPUtil.
 * The three message callbacks all funnel into sendMsg with a type code: 16 for pass-through data,
 * 15 for a notification click and 14 for a notification arrival. sendMsg first asks TPUtil to
 * start the push service, then acts on the type, and finally reports the event when the message
 * carries a task or message id. onReceiveRegisterResult turns a successful registration into a
 * stored token by reading the regId and prefixing it with TP00.
 */
package com.cmcc.aoe.tp.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class XiaomiPushReceiver extends PushMessageReceiver {
    String TAG = "XiaomiPushReceiver";

    /**
     * 透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        sendMsg(context,message, "16");
    }

    /**
     * 用户点击推送通知栏触发
     *
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        sendMsg(context,message, "15");
    }

    /**
     * 通知到达时触发
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        sendMsg(context,message, "14");
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.showTestInfo(TAG,"onCommandResult"+message.toString());
    }

    /**
     * 接收客户端向服务器注册命令后的响应结果。
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Only a register command with result code 0 stores a token. A failed register result is
        // dropped without a log line, and any other command is logged as ERROR2 with its reason.
        String command = message.getCommand();

        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                //注册成功,存储相关信息
                try {
                     // The id comes from MiPushClient, not from the message. An empty or null id
                     // stores nothing, and the stored value is "TP00" followed by the id.
                     String  token = MiPushClient.getRegId(context);
                     if(!TextUtils.isEmpty(token)){
                         //注册成功,存储相关信息
                         TPUtil.getInstance().handleToken(context,TPUtil.getMyAppidFromManifest(context), "TP00"+ token);
                     }
                } catch (Exception e) {
                    Log.showTestInfo(TAG,"xiaomi RegisterResult ERROR1 ,"+e);
                }
            }
        } else {
            Log.showTestInfo(TAG,"xiaomi RegisterResult ERROR2 ,"+message.getReason());
        }
    }




    /**
     * Synchronized on this receiver instance, so overlapping callbacks on the same object are
     * handled one after another.
     */
    private synchronized void sendMsg(Context context, MiPushMessage message,String type) {
        TPUtil.getInstance().startService2InitTpPush(context,false);
        Log.showTestInfo(TAG,"xiaomi msg="+message.toString());
        // mseq, taskId and msgId are each null when their key is absent. The checks below treat
        // null the same as empty.
        Map<String,String>extar = message.getExtra();
        String mseq = extar.get("mseq");
        String taskId= extar.get("taskId");
        String msgId = extar.get("msgId");

        if("16".equals(type)) {
            //透传消息下发给AOESDK
            TPUtil.getInstance().handlePushMsg(context, message.getContent().getBytes());
            Log.showTestInfo(TAG,"xiaomi handlePushMsg msg="+message.getContent().length());
        }else if("15".equals(type)) {
            String property = extar.get("pushProperty");
            String pushType = extar.get("pushType");
            Log.showTestInfo(TAG,"handle xiaomi click property="+property +" ,pushType="+pushType);
            //点击通知栏触发
            if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(pushType)) {
                try {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("active_type", 2004);
                    Bundle bundle = new Bundle();
                    bundle.putString("mseq", mseq);
                    bundle.putString("taskId", taskId);
                    bundle.putString("msgId", msgId);
                    bundle.putString("pushProperty", property);
                    // Integer.valueOf throws NumberFormatException for a non-numeric pushType such
                    // as "abc". The catch below then starts the default activity instead.
                    bundle.putInt("pushType", Integer.valueOf(pushType));
                    // key_activate carries the type code, which is always 15 in this branch.
                    bundle.putString("key_activate", type);
                    mIntent.putExtra("key_bundle", bundle);
                    // The target is named by class string inside the host package, so that
                    // activity must be declared in the host app's manifest.
                    mIntent.setClassName(context.getPackageName(), "com.cmcc.aoe.activity.AoePushActivity");
                    // FLAG_ACTIVITY_NEW_TASK is required because the context here is not an
                    // Activity. NO_HISTORY keeps the trampoline activity off the back stack.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(mIntent);
                } catch (Exception e) {
                    //启动失败时，启动该app的默认activity
                    context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                    Log.showTestInfo(TAG,"xiaomi start activity error");

                }
            }else{
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            }
        }
        //有taskId或msgId时上报日志
        if (!TextUtils.isEmpty(taskId) || !TextUtils.isEmpty(msgId)) {
            // The report needs the AOE token stored in preferences. When no token is stored, the
            // event is only written to the log.
            String mytoken = AoiPushSetting.PstSharedPreferences.getToken(context);
            if (!TextUtils.isEmpty(mytoken)) {
                Log.showTestInfo(TAG,"formatLogCont log misgid ="+msgId);
                // The timestamp is local time in yyyyMMddHHmmss form; for example, 14:05:09 gives
                // the day's eight digits followed by 140509.
                TPUtil.getInstance().formatLogCont(context,TPUtil.getMyAppidFromManifest(context),mytoken,type,new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(
                        System.currentTimeMillis())),taskId,msgId);
            }else{
                Log.showTestInfo(TAG,"token is null ,don't formatLogCont log misgid ="+msgId);
            }
        }
        Log.showTestInfo(TAG,"xiaomi onReceivePassThroughMessage taskid="+taskId +" ,msgid="+msgId +" ,mseq="+mseq+",type"+type);

    }
}
