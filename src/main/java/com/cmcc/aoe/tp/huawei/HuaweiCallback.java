/*
 * Drives the Huawei HMS channel. tpInit reads the Huawei appid and asks HuaweiPushInit to start
 * AoePushActivity with handle type HWS_AGENT_INIT. tpHandle, given a bundle with that type,
 * initialises HMSAgent with the activity and connects. A connect result listed in
 * serviceErrorCodesArr goes to processError, and any other result triggers a token request.
 * processError stores the error flag, which HuaweiPushReceiver.onToken later checks, and reports
 * any existing token through AoiCallback.
 */
package com.cmcc.aoe.tp.huawei;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.Arrays;
import java.util.List;

/**
 * 华为PUSH厂商开启接口
 *
 */
public class HuaweiCallback implements TPCallback {
    public static final String TAG = "HuaweiCallback";
    private Context mContext;
    public static final String ERROR_CODE = "error_code";
    public static final String HWS_AGENT_INIT = "hws_agent_init";

    public static final String HWS_RESOLVE_ERROR = "hws_resolve_error";

    /**
     * HMS连接失败的结果码，总数：9
     */
    private Integer[] serviceErrorCodesArr = {1, 2, 3, 9, 13, 14, 19, 21, 6003};

    /**
     * 初始化华为PUSH实例
     *@param context 上下文参数
     */
    @Override
    public void tpInit(Context context) {
        this.mContext = context;
        TPUtil tpUtil = TPUtil.getInstance();
        final String tpappid = tpUtil.getHuaweiAppidFromManifest(mContext);
        // A null appid means the Huawei channel is not configured, so HuaweiPushInit is never
        // started.
        if (tpappid == null) {
            return;
        }
        HuaweiPushInit.getInstance().init(context, tpappid);
    }

    /**
     * 处理PUSH跳转
     *@param activity 调用者Activity
     *@param extras 封装透传消息的bundle
     */
    @Override
    public void tpHandle(Activity activity, Bundle extras) {
        if (extras == null) {
            return;
        }
        String type = extras.getString("key_handle_type");
        // HWS_RESOLVE_ERROR and any unknown or null type do nothing.
        if (HWS_RESOLVE_ERROR.equals(type)) {
            // 不做处理
        } else if (HWS_AGENT_INIT.equals(type)) {
            // HMSAgent is initialised with the activity before connect; the connect result arrives
            // later in onConnect.
            HMSAgent.init(activity);
            //连接服务，接收连接结果
            HMSAgent.connect(activity, new ConnectHandler() {
                 @Override
                public void onConnect(int rst) {
                    Log.showTestInfo(TAG, "HMS connect end:" + rst);
                    // Arrays.asList over Integer[] gives boxed values, so contains compares with
                    // equals. For example, rst 6003 matches and goes to processError, while rst 0
                    // does not and requests a token.
                    List<Integer> integerList = Arrays.asList(serviceErrorCodesArr);
                    if (integerList.contains(rst)) {
                        // mContext is the context saved by tpInit on this instance, and the code
                        // is passed as text, for example "6003".
                        processError(mContext,""+rst);
                    } else {
                        getToken();
                    }
                }
            });
        }
    }

    /**
     * 获取华为 PushToken
     */
    private void getToken() {
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode, TokenResult tokenResult) {
                Log.showTestInfo(TAG, "HWS getToken result " + rtnCode + " ,token " + tokenResult);
            }
        });
    }

    /**
     * 记录第三方通道错误，并以已有的token回调初始化结果
     */
    public static void processError(Context context,String errorCode){
        // The flag is stored first, so a later HuaweiPushReceiver.onToken sees a non-empty error
        // and stops forwarding the Huawei token.
        AoiPushSetting.PstSharedPreferences.setTPPushErrorFlag(context, errorCode);
        Log.showTestInfo(TAG, "===> activity errorCode " + errorCode);
        String token = AoiPushSetting.PstSharedPreferences.getToken(context);
        AoiCallback callback = AoiSDK.getAoiCallback();
        if (!TextUtils.isEmpty(token) && callback != null) {
            // onInit is called with code 0 and the stored token only when both a token and an SDK
            // callback exist; otherwise no callback happens.
            callback.onInit(0, token);
        }
    }
}
