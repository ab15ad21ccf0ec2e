package com.cmcc.sso.sdk.util;

import android.util.Log;

/**
 * The sign-in SDK's log, under the tag "SsoSdk" unless one is given.
 */
public class LogUtil {

	private static final String TAG = "SsoSdk";

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
