package com.cmcc.aoe.tp.flyme;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;

/**
 * 魅族PUSH id 初始化类
 *
 */
public class FlymePushInit {

    public static final String TAG = "FlymePush";
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static FlymePushInit mFlymePushInit = new FlymePushInit();
    Context context;

    private FlymePushInit() {
    }

    /**
     * 获取单例
     * @return flyme push init instance
     */
    public static FlymePushInit getInstance() {
        return mFlymePushInit;
    }

    /**
     * 魅族push信息初始化
     *@param context 上下文参数
     *@param tpappid flyme第三方提供appid
     *@param tpappkey flyme第三方提供appkey
     */
    public void init(Context context, String tpappid, String tpappkey) {
        // Both switch calls below read the push id from the SDK at call time, so they run after
        // registration has been requested.
        PushManager.register(context, tpappid, tpappkey);

        //打开两类推送开关
        PushManager.switchPush(context, tpappid, tpappkey, PushManager
                .getPushId(context), 0x0, true);
        PushManager.switchPush(context, tpappid, tpappkey, PushManager
                .getPushId(context), 0x1, true);
    }

}
