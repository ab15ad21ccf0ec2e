package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * A notify SMS asks for one sync with the gateway.
 */
public class SMSNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AoiSDK.syncMessage(context);
	}
}
