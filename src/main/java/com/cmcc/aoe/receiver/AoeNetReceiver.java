package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * A network change goes to this app's AoeService, which moves its state with the network.
 */
public class AoeNetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		service.setClassName(context.getPackageName(), "com.cmcc.aoe.AoeService");
		context.startService(service);
	}
}
