/*
 * Stand-in for the phone vendor's push client, which no registry serves: only what this project
 * calls. Turning push on computes the app's registration id from its package and answers through
 * the listener, as the vendor's service does.
 */
package com.vivo.push;

import android.content.Context;

import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

public class PushClient {

	private final Context context;
	private boolean initialized;
	private String regId;

	private PushClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushClient getInstance(Context context) {
		return new PushClient(context);
	}

	public void initialize() {
		initialized = true;
	}

	/**
	 * Answers 0 once initialized, 101 before.
	 */
	public void turnOnPush(IPushActionListener listener) {
		if (!initialized) {
			listener.onStateChanged(101);
			return;
		}
		regId = ByteUtil.bytesToHexstr(Digest.digest(context.getPackageName()));
		listener.onStateChanged(0);
	}

	public String getRegId() {
		return regId;
	}
}
