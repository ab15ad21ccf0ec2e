/*
 * Stand-in for the phone vendor's push client, which no registry serves: only what this project
 * calls. Registering computes the app's registration id from what it is given and delivers the
 * result to the app's receiver for com.xiaomi.mipush.RECEIVE_MESSAGE, as the vendor's service does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

public class MiPushClient {

	public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

	public static void registerPush(Context context, String appId, String appKey) {
		String regId = ByteUtil.bytesToHexstr(Digest.digest(context.getPackageName() + "/" + appId + "/" + appKey));
		context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
		deliver(context, new Intent(ACTION).putExtra("type", "command").putExtra("command", "register")
				.putExtra("resultCode", 0L));
	}

	public static String getRegId(Context context) {
		return context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).getString("regId", null);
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
