/*
 * Answers network questions from the active NetworkInfo that WifiUtil returns. A missing one means
 * no network, not mobile, and the type "none".
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = WifiUtil.getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isMobileNetwork(Context context) {
		NetworkInfo info = WifiUtil.getActiveNetworkInfo(context);
		// Only the type is checked, so a mobile network that is still connecting counts too.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * The active network's type name, or "none".
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = WifiUtil.getActiveNetworkInfo(context);
		return info == null ? "none" : info.getTypeName();
	}
}
