/*
 * Implements the third-party push callback for vivo. tpInit stores the context and hands it
 * straight to VIVOPushInit, which needs no manifest values here. tpHandle does nothing.
 */
package com.cmcc.aoe.tp.vivo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cmcc.aoe.tp.TPCallback;

public class VIVOCallback implements TPCallback {

    private static final String TAG = "VIVOCallback";
    private Context mContext;

    @Override
    public void tpInit(Context ctx) {
        mContext = ctx;
        VIVOPushInit.getInstance().init(ctx);
    }

    @Override
    public void tpHandle(Activity actv,Bundle bundle) {

    }

}
