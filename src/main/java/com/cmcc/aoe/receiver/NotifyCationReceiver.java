package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcc.aoe.activity.MessageAlert;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.push.PushNotificationHandler;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.Log;

import java.net.URISyntaxException;

/**
 * A tap on a pushed message's notification, with the extras PushNotificationHandler put for its
 * push type: the URL (3) or the download dialog (6) is opened, the activity the intent data or the
 * url and package name (7) with its params, or else the app (2, 5). The tap is reported ("05").
 */
public class NotifyCationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String appId = intent.getStringExtra(Params.APP_ID_KEY);
		TPUtil.sendMsg(context, "05", intent.getStringExtra("taskId"), appId, intent.getStringExtra("msgId"));
		int pushType = intent.getIntExtra("pushType", PushNotificationHandler.PUSH_TYPE_PLAIN);
		String url = intent.getStringExtra("url");
		Intent open;
		if (pushType == PushNotificationHandler.PUSH_TYPE_URL) {
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (pushType == PushNotificationHandler.PUSH_TYPE_DOWNLOAD) {
			open = new Intent(context, MessageAlert.class).putExtras(intent);
		} else if (pushType == PushNotificationHandler.PUSH_TYPE_INTENT_DATA) {
			open = type7Intent(intent);
		} else {
			String pkg = intent.getStringExtra(Params.KEY_APP_PACKAGE);
			open = context.getPackageManager().getLaunchIntentForPackage(pkg == null ? context.getPackageName() : pkg);
			if (open != null && url != null) {
				open.putExtra("url", url);
			}
		}
		if (open == null) {
			return;
		}
		try {
			context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.showTestInfo("NotifyCationReceiver", "can't open push type " + pushType + ": " + e);
		}
	}

	/**
	 * The intent data as an intent URI; else a web url with its params, or the activity class
	 * the url names in pkg_name, with the params extra.
	 */
	private static Intent type7Intent(Intent intent) {
		String intentData = intent.getStringExtra("intentData");
		if (!TextUtils.isEmpty(intentData)) {
			try {
				return Intent.parseUri(intentData, 0);
			} catch (URISyntaxException e) {
				return null;
			}
		}
		String url = intent.getStringExtra("url");
		String params = intent.getStringExtra("params");
		if (url.startsWith("http://") || url.startsWith("https://")) {
			Uri.Builder uri = Uri.parse(url).buildUpon();
			if (!TextUtils.isEmpty(params)) {
				uri.appendQueryParameter("params", params);
			}
			return new Intent(Intent.ACTION_VIEW, uri.build());
		}
		return new Intent().setClassName(intent.getStringExtra("pkg_name"), url).putExtra("params", params);
	}
}
