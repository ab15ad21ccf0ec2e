/*
 * Stand-in for the phone vendor's mobile services agent, which no registry serves: only what this
 * project calls. Connecting always succeeds; a token is computed from the app's package and the
 * vendor app id in its manifest, and delivered to the app's receiver for
 * com.huawei.android.push.intent.REGISTRATION, as the vendor's service does.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

public class HMSAgent {

	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";

	private static Context context;

	public static boolean init(Activity activity) {
		context = activity.getApplicationContext();
		return true;
	}

	public static void connect(Activity activity, ConnectHandler handler) {
		handler.onConnect(0);
	}

	public static class Push {

		public static void getToken(GetTokenHandler handler) {
			String appId;
			try {
				appId = "" + context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData.getInt("com.huawei.hms.client.appid");
			} catch (PackageManager.NameNotFoundException e) {
				handler.onResult(907135000, new TokenResult());
				return;
			}
			handler.onResult(0, new TokenResult());
			String token = ByteUtil.bytesToHexstr(Digest.digest(context.getPackageName() + "/" + appId));
			for (ResolveInfo receiver : context.getPackageManager()
					.queryBroadcastReceivers(new Intent(ACTION_TOKEN).setPackage(context.getPackageName()), 0)) {
				context.sendBroadcast(new Intent(ACTION_TOKEN).putExtra("device_token", token).putExtra("belongId", appId)
						.setClassName(context.getPackageName(), receiver.activityInfo.name));
			}
		}

		public static void getPushState() {
		}

		public static void enableReceiveNormalMsg(boolean enable) {
		}

		public static void enableReceiveNotifyMsg(boolean enable) {
		}

		public static void queryAgreement() {
		}
	}
}
