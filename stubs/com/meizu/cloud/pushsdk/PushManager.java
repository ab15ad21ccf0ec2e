/*
 * Stand-in for the phone vendor's push client, which no registry serves: only what this project
 * calls. Registering computes the app's push id from what it is given and delivers the status to
 * the app's receiver for com.meizu.flyme.push.intent.MESSAGE, as the vendor's service does.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

public class PushManager {

	public static final String ACTION = "com.meizu.flyme.push.intent.MESSAGE";

	public static void register(Context context, String appId, String appKey) {
		String pushId = ByteUtil.bytesToHexstr(Digest.digest(context.getPackageName() + "/" + appId + "/" + appKey));
		context.getSharedPreferences("mzpush_stand_in", Context.MODE_PRIVATE).edit().putString("pushId", pushId).commit();
		deliver(context, new Intent(ACTION).putExtra("type", "registerStatus").putExtra("pushId", pushId));
	}

	public static String getPushId(Context context) {
		return context.getSharedPreferences("mzpush_stand_in", Context.MODE_PRIVATE).getString("pushId", null);
	}

	/**
	 * Turns one kind of push (0 notifications, 1 messages) on or off for the push id.
	 */
	public static void switchPush(Context context, String appId, String appKey, String pushId, int type, boolean on) {
		context.getSharedPreferences("mzpush_stand_in", Context.MODE_PRIVATE).edit().putBoolean("switch" + type, on).commit();
		deliver(context, new Intent(ACTION).putExtra("type", "pushStatus"));
	}

	/**
	 * Hands an intent to each of the app's receivers for ACTION.
	 */
	static void deliver(Context context, Intent intent) {
		for (ResolveInfo receiver : context.getPackageManager()
				.queryBroadcastReceivers(new Intent(ACTION).setPackage(context.getPackageName()), 0)) {
			context.sendBroadcast(new Intent(intent).setClassName(context.getPackageName(), receiver.activityInfo.name));
		}
	}
}
