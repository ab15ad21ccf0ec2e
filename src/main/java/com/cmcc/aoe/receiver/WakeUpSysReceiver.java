package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The heartbeat alarm goes to AoeService, which checks its link (sending a heartbeat when one is
 * due) and reminds of kept messages; the end of the sleep after failed registrations lets
 * AoeService try again.
 */
public class WakeUpSysReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.synolor.aoe.nocard.sleep".equals(intent.getAction())) {
			Intent closed = new Intent("com.synolor.aoe.nocard.sleep.closed");
			closed.putExtra("com.synolor.aoe.bundlekey.packname", context.getPackageName());
			closed.setPackage(context.getPackageName());
			context.sendBroadcast(closed);
		} else {
			context.startService(new Intent(intent).setClassName(context.getPackageName(), "com.cmcc.aoe.AoeService"));
		}
	}
}
