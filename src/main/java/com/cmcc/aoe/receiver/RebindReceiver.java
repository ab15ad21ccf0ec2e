package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * WAKEUP_APP_REBIND: the app binds the SDK's service again; TO_CLOSE_AOE: it lets it go.
 */
public class RebindReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.aoe.action.TO_CLOSE_AOE".equals(intent.getAction())) {
			AoiSDK.getInstance().destroy();
		} else {
			AoiSDK.start(context);
		}
	}
}
