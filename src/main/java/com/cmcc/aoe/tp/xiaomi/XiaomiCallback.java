/*
 * Initializes Xiaomi push when the third-party push layer calls tpInit. It reads the Xiaomi app id
 * and key pair from the manifest through TPUtil, skips setup when that lookup returns null, and
 * otherwise passes the first two values to XiaomiPushInit. tpHandle is empty.
 */
package com.cmcc.aoe.tp.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;

public class XiaomiCallback implements TPCallback {
    private static final String TAG = "XiaomiCallback";
    private Context mContext;

    @Override
    public void tpInit(Context ctx) {
        mContext = ctx;
        String[] tpinfo = TPUtil.getInstance().getXiaomiAppid2keyFromManifest(mContext);
        Log.showTestInfo(TAG,"init tp appid="+tpinfo);
        if(tpinfo==null){
            return;
        }
        XiaomiPushInit.getInstance().init(ctx,tpinfo[0],tpinfo[1]);
    }

    @Override
    public void tpHandle(Activity actv,Bundle bundle) {
    }

}
