package com.cmcc.aoe.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

public class DeviceUtil {

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Keeps the CPU awake while a message is written; released by releaseWakeLock.
	 */
	public static synchronized void acquireWakeLock(Context context, Object owner) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aoe:" + owner.getClass().getSimpleName());
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire(60 * 1000L);
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Null while no external storage is mounted.
	 */
	public static File getExternalStorageDir() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : null;
	}

	/**
	 * A new LID for this device: the hash of its Wi-Fi MAC and the time, or of a random id where
	 * the MAC can't be read.
	 */
	public static String getDeviceSummary(Context context) {
		String lid = WifiUtil.getHashedMac(context);
		return TextUtils.isEmpty(lid) ? HashUtil.sha256(UUID.randomUUID().toString()) : lid;
	}

	/**
	 * The device as the REG's user agent describes it in INFO.
	 */
	public static String buildDeviceJson(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			return new JSONObject().put("brand", Build.BRAND).put("model", Build.MODEL)
					.put("release", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
					.put("density", metrics.densityDpi).put("network", NetworkUtil.getNetworkType(context)).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
