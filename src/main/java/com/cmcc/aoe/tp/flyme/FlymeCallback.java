/*
 * Connects the Flyme push channel to the TPCallback interface. tpInit reads a credential array
 * from the manifest through TPUtil and, if one is found, passes element 0 as appid and element 1
 * as key to the FlymePushInit singleton, which registers the device.
 */
package com.cmcc.aoe.tp.flyme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;

/**
 * Flyme厂商实现类
 *
 */
public class FlymeCallback implements TPCallback {
    private static final String TAG = "FlymeCallback";
    private Context mContext;

    /**
     * 初始化flyme厂商
     *@param context 上下文参数
     */
    @Override
    public void tpInit(Context context) {
        this.mContext = context;
        String[] tpinfo = TPUtil.getFlymeAppidAndkeyFromManifest(mContext);
        // A null array means no Flyme credentials were found, so nothing is registered and
        // mContext is the only state set.
        if (tpinfo == null) {
            return;
        }
        Log.showTestInfo(TAG, "init tp appid=" + tpinfo[0]);
        FlymePushInit.getInstance().init(context, tpinfo[0], tpinfo[1]);
    }

    /**
     * 处理push跳转
     *@param activity 调用者Activity
     *@param extras 封装透传消息的bundle
     */
    @Override
    public void tpHandle(Activity activity, Bundle extras) {


    }
}
