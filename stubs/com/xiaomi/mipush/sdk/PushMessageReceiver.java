/*
 * Stand-in for the phone vendor's push SDK: the receiver an app extends. It reads what the
 * vendor's service delivers ("type" command or message, with "command", "resultCode" and "reason", or
 * "content", the "extra" map and "event" passThrough, arrived or clicked) and calls the matching
 * method.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("command".equals(intent.getStringExtra("type"))) {
			MiPushCommandMessage command = new MiPushCommandMessage(intent.getStringExtra("command"),
					intent.getLongExtra("resultCode", -1), intent.getStringExtra("reason"));
			onCommandResult(context, command);
			onReceiveRegisterResult(context, command);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> extra = (Map<String, String>) intent.getSerializableExtra("extra");
		MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"),
				extra == null ? new HashMap<String, String>() : extra);
		String event = intent.getStringExtra("event");
		if ("clicked".equals(event)) {
			onNotificationMessageClicked(context, message);
		} else if ("arrived".equals(event)) {
			onNotificationMessageArrived(context, message);
		} else {
			onReceivePassThroughMessage(context, message);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
