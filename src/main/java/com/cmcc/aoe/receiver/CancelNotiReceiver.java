package com.cmcc.aoe.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A tap on the "new message" notification: it goes, and the app it names is opened.
 */
public class CancelNotiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(intent.getIntExtra("notiClick", 0));
		Bundle data = intent.getBundleExtra("AOE");
		Intent app = data == null ? null : (Intent) data.getParcelable("intentKey");
		if (app != null) {
			context.startActivity(app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
