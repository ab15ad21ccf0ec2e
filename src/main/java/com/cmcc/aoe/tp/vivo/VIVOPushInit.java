/*
 * Initializes the vivo push client and turns push on. When the listener reports state 0, it hands
 * the client's register id, prefixed with "TP04", to TPUtil.handleToken under the manifest's app
 * id. One eager instance is shared through getInstance.
 */
package com.cmcc.aoe.tp.vivo;

import android.content.Context;

import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

/**
 * VIVO PUSH 初始化类
 */
public class VIVOPushInit {

    public static final String TAG = "VIVOPush";

    private static VIVOPushInit mVIVOPushInit = new VIVOPushInit();

    private VIVOPushInit() {
    }

    public static VIVOPushInit getInstance() {
        return mVIVOPushInit;
    }

    /**
     * VIVO push初始化并打开推送，成功后上报 token
     *@param context 上下文参数
     */
    public void init(final Context context) {
        final PushClient client = PushClient.getInstance(context);
        client.initialize();
        client.turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                Log.showTestInfo(TAG, "turnOnPush " + state);
                if (state == 0) {
                    // The id is read from the client when the listener fires, not beforehand.
                    TPUtil.getInstance().handleToken(context, TPUtil.getMyAppidFromManifest(context), "TP04" + client.getRegId());
                }
            }
        });
    }
}
