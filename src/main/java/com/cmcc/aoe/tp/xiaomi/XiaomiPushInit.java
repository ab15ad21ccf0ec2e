package com.cmcc.aoe.tp.xiaomi;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 小米PUSH 初始化类
 */
public class XiaomiPushInit {

    private static XiaomiPushInit mXiaomiPushInit = new XiaomiPushInit();

    private XiaomiPushInit() {
    }

    public static XiaomiPushInit getInstance() {
        return mXiaomiPushInit;
    }

    /**
     * 小米push注册，结果回到 XiaomiPushReceiver
     *@param context 上下文参数
     *@param tpappid 小米第三方提供appid
     *@param tpappkey 小米第三方提供appkey
     */
    public void init(Context context, String tpappid, String tpappkey) {
        MiPushClient.registerPush(context, tpappid, tpappkey);
    }
}
