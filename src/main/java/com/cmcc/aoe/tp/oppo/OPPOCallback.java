/*
 * Initializes OPPO push when the third-party push layer calls tpInit. It reads an app id and keys
 * from the manifest through TPUtil and, unless that lookup returns null, passes the first three
 * values to OPPOPushInit. tpHandle does nothing.
 */
package com.cmcc.aoe.tp.oppo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;

public class OPPOCallback implements TPCallback {
    private static final String TAG = "OPPOCallback";
    private Context mContext;

    @Override
    public void tpInit(Context ctx) {
        mContext = ctx;
        String[] tpinfo = TPUtil.getInstance().getOPPOAppidAndkeyFromManifest(mContext);
        Log.showTestInfo(TAG,"init tp appid="+tpinfo);
        if(tpinfo==null){
            return;
        }
        OPPOPushInit.getInstance().init(ctx,tpinfo[0],tpinfo[1],tpinfo[2]);
    }

    @Override
    public void tpHandle(Activity actv,Bundle bundle) {
        //不用处理
    }

}
