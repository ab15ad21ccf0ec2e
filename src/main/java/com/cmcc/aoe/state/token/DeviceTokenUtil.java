/*
 * Stores and reads the device token as the "Device_Token" string in the app-private
 * "private_aoe_setting" SharedPreferences file. The outer methods wrap the raw PrefsStore calls
 * with null checks.
 */
package com.cmcc.aoe.state.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcc.aoe.util.Log;

public class DeviceTokenUtil {

	/**
	 * Returns null when context is null and an empty string when no token was saved; both cases
	 * log a warning.
	 */
	public static String getDeviceToken(Context context) {
		String id = null;
		if (context != null) 
			id = PrefsStore.loadToken(context);
		if(TextUtils.isEmpty(id))
		{
			Log.showTestInfo("privateaoiset", "warn =====id null"); 
		}
		return id;
	}

	/**
	 * Does nothing when either argument is null, so a stored token cannot be cleared through this
	 * method.
	 */
	public static void saveDeviceToken(String token, Context context) {
		if (token != null && context != null) {
			PrefsStore.saveToken(context, token);
		}
	}

	public static final class PrefsStore {

		private static SharedPreferences getPrefs(Context context) {
			SharedPreferences saving = context.getSharedPreferences(
					"private_aoe_setting", Context.MODE_PRIVATE);
			return saving;
		}

		public static void saveToken(Context context, String token) {
			SharedPreferences saving = getPrefs(context);
			SharedPreferences.Editor editor = saving.edit();
			editor.putString("Device_Token", token);
			editor.commit();
		}

		public static String loadToken(Context context) {
			SharedPreferences saving = getPrefs(context);
	            return saving.getString("Device_Token", "");
		}
	}
}
