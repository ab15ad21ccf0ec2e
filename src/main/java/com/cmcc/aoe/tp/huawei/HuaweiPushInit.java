/*
 * Starts the Huawei channel from any context by launching AoePushActivity inside the app's
 * package. The launch carries active_type 2003 and a bundle whose key_handle_type is
 * HuaweiCallback.HWS_AGENT_INIT, the value tpHandle checks before initialising HMS. If the launch
 * fails, the failure is recorded through HuaweiCallback.processError.
 */
package com.cmcc.aoe.tp.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.aoe.util.Log;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;

/**
 * 华为PUSH 初始化类
 *
 */
public class HuaweiPushInit {

    /**
     * Created eagerly, so every caller shares one instance, and each init call overwrites
     * mContext.
     */
    private static HuaweiPushInit mHuaweiPushInit = new HuaweiPushInit();
    private Context mContext;
    public String TAG = "HuaweiPushInit";
    /* 缓存的activity对象 */
    public Activity mActivity;

    /**
     * get instance
     * @return push init instance
     */
    public static HuaweiPushInit getInstance() {
        return mHuaweiPushInit;
    }

    /**
     * 华为PUSH实例初始化
     *@param context 上下文参数
     *@param tpappid 华为PUSH提供的appid
     */
    public void init(final Context context, String tpappid) {
        mContext = context;
        try {
            Intent startIntent = new Intent();
            startIntent.putExtra("active_type", 2003);
            Bundle bundle = new Bundle();
            bundle.putString("key_handle_type", HuaweiCallback.HWS_AGENT_INIT);
            startIntent.putExtra("key_bundle", bundle);
            startIntent.setClassName(mContext.getPackageName(), "com.cmcc.aoe.activity.AoePushActivity");
            // NEW_TASK allows starting from a non-Activity context; NO_HISTORY and NO_ANIMATION
            // keep the helper activity out of the back stack and unseen.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Any exception from startActivity lands in the catch, which stores the text "can not
            // start activity" as the error flag instead of a numeric HMS code.
            mContext.startActivity(startIntent);
        } catch (Exception e) {
            //无法拉起activity，则第三方通道初始化失败
            HuaweiCallback.processError(context,"can not start activity");
        }
        // This log runs whether or not the launch succeeded.
        Log.showTestInfo(TAG, "huawei init ");
    }

    /**
     * 获取华为PushToken
     */
    private void getToken() {
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode, TokenResult tokenResult) {
            }
        });
    }

    /**
     * 获取华为PUSH状态
     */
    private void getPushStatus() {

        HMSAgent.Push.getPushState();

    }

    /**
     * 设置接受正常消息
     *@param open open
     */
    private void setReceiveNormalMsg(boolean open) {

        HMSAgent.Push.enableReceiveNormalMsg(open);

    }

    /**
     * 设置接收通知栏消息
     *@param open open
     */
    private void setReceiveNotifyMsg(boolean open) {

        HMSAgent.Push.enableReceiveNotifyMsg(open);

    }

    /**
     * 展示协议
     */
    private void showAgreement() {

        HMSAgent.Push.queryAgreement();
    }
}
