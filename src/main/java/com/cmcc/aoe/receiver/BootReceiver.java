package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The user unlocking the phone goes to AoeService as it is (it syncs or reconnects); boot and an
 * incoming SMS ask it to connect if it is not.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(Intent.ACTION_USER_PRESENT.equals(intent.getAction())
				? Intent.ACTION_USER_PRESENT : "com.synolor.aoe.user.present.connect");
		service.setClassName(context.getPackageName(), "com.cmcc.aoe.AoeService");
		context.startService(service);
	}
}
