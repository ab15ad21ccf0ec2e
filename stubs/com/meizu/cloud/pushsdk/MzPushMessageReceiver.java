/*
 * Stand-in for the phone vendor's push SDK: the receiver an app extends. It reads what the
 * vendor's service delivers ("type" registerStatus with "pushId", pushStatus, message with
 * "content", or notificationArrived, notificationClicked or notificationDeleted with "content")
 * and calls the matching method.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		String content = intent.getStringExtra("content");
		if ("registerStatus".equals(type)) {
			onRegister(context, intent.getStringExtra("pushId"));
			onRegisterStatus(context, new RegisterStatus(intent.getStringExtra("pushId")));
		} else if ("pushStatus".equals(type)) {
			onPushStatus(context, new PushSwitchStatus());
		} else if ("message".equals(type)) {
			onMessage(context, content);
			onMessage(context, content, null);
			onMessage(context, intent);
		} else if ("notificationArrived".equals(type)) {
			onNotificationArrived(context, new MzPushMessage(content));
		} else if ("notificationClicked".equals(type)) {
			onNotificationClicked(context, new MzPushMessage(content));
		} else if ("notificationDeleted".equals(type)) {
			onNotificationDeleted(context, new MzPushMessage(content));
		}
	}

	public abstract void onRegister(Context context, String pushId);

	public abstract void onMessage(Context context, String message);

	public void onMessage(Context context, String message, String platformExtra) {
	}

	public void onMessage(Context context, Intent intent) {
	}

	public abstract void onUnRegister(Context context, boolean success);

	public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

	public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

	public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

	public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

	public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);

	public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
	}

	public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
	}

	public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
	}

	public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
	}
}
