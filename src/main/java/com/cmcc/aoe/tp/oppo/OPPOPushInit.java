/*
 * Registers with the OPPO push service using the app key and secret. When registration reports
 * code 0, it hands the register id, prefixed with "TP03", to TPUtil.handleToken under the app id
 * from the manifest. One eager instance is shared through getInstance.
 */
package com.cmcc.aoe.tp.oppo;

import android.content.Context;

import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushCallback;

/**
 * OPPO PUSH 初始化类
 */
public class OPPOPushInit {

    public static final String TAG = "OPPOPush";

    private static OPPOPushInit mOPPOPushInit = new OPPOPushInit();

    private OPPOPushInit() {
    }

    public static OPPOPushInit getInstance() {
        return mOPPOPushInit;
    }

    /**
     * OPPO push注册，注册成功后上报 token
     *@param context 上下文参数
     *@param tpappid OPPO第三方提供appid
     *@param tpappkey OPPO第三方提供appkey
     *@param tpappsecret OPPO第三方提供appsecret
     */
    public void init(final Context context, String tpappid, String tpappkey, String tpappsecret) {
        PushManager.getInstance().register(context, tpappkey, tpappsecret, new PushCallback() {
            @Override
            public void onRegister(int responseCode, String registerId) {
                Log.showTestInfo(TAG, "register " + responseCode);
                // Any non-zero code is only logged, so no token is reported.
                if (responseCode == 0) {
                    TPUtil.getInstance().handleToken(context, TPUtil.getMyAppidFromManifest(context), "TP03" + registerId);
                }
            }
        });
    }
}
