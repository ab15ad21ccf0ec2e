/*
 * Stand-in for the phone vendor's push client, which no registry serves: only what this project
 * calls. Registering computes the app's register id from what it is given and answers through the
 * callback, as the vendor's service does.
 */
package com.coloros.mcssdk;

import android.content.Context;

import com.coloros.mcssdk.callback.PushCallback;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Answers 0 with the register id, or -1 without an app key or secret.
	 */
	public void register(Context context, String appKey, String appSecret, PushCallback callback) {
		if (appKey == null || appSecret == null) {
			callback.onRegister(-1, null);
			return;
		}
		callback.onRegister(0, ByteUtil.bytesToHexstr(Digest.digest(context.getPackageName() + "/" + appKey + "/" + appSecret)));
	}
}
