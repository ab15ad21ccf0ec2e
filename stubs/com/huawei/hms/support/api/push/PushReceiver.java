/*
 * Stand-in for the phone vendor's push API: the receiver an app extends. It reads what the
 * vendor's service delivers (a token in "device_token", a message in "push_msg", or an "event"
 * with its extras) and calls the matching method.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if (intent.hasExtra("device_token")) {
			onToken(context, intent.getStringExtra("device_token"), extras);
		} else if (intent.hasExtra("push_msg")) {
			onPushMsg(context, intent.getByteArrayExtra("push_msg"), extras);
		} else if (intent.hasExtra("event")) {
			onEvent(context, Event.valueOf(intent.getStringExtra("event")), extras);
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public void onPushState(Context context, boolean pushState) {
	}
}
