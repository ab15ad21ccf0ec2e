package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * An app that did not fetch its messages in time is bound to the SDK again, which hands them on.
 */
public class KeepaliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AoiSDK.start(context);
	}
}
