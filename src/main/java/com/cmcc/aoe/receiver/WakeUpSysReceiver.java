package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.connection.AoiGwConnection;

/**
 * The heartbeat alarm sends a heartbeat when it is due and has AoeService remind of kept messages;
 * the end of the sleep after failed registrations lets AoeService try again.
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
			if (AoiGwConnection.getInstance() != null) {
				AoiGwConnection.getInstance().checkHeartbeat();
			}
			context.startService(new Intent(intent).setClassName(context.getPackageName(), "com.cmcc.aoe.AoeService"));
		}
	}
}
