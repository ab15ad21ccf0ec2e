package com.cmcc.aoe.cache;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;

/**
 * The mobile key of the phone's China Mobile SIM. The gateway binds a key to the SIM when the
 * registration SMS ("ZCAOI:LID=..;IMSI=..") reaches it, and sends the key back by data SMS.
 */
public class CacheManager {

	private static CacheManager instance;
	private final Context context;

	private CacheManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	/**
	 * Asks for a key at start when the SIM has none.
	 */
	public void init() {
		String imsi = SimUtil.getSubscriberId(context);
		if (SimUtil.isChinaMobileSim(imsi, context) && TextUtils.isEmpty(AoiPushSetting.getMobileKey(context, imsi))) {
			fetchMobileKey();
		}
	}

	/**
	 * Sends the registration SMS for the SIM.
	 */
	public void fetchMobileKey() {
		String imsi = SimUtil.getSubscriberId(context);
		try {
			AoeUtil.sendSmsToGateway(context, "ZCAOI:LID=" + AoiPushSetting.readLidFace(context,
					AoeUtil.checkAoeServiceConfig(context), null) + ";IMSI=" + imsi);
		} catch (Exception e) {
			Log.showTestInfo("CacheManager", "mobile key SMS not sent: " + e);
		}
	}

	/**
	 * Drops the SIM's key and asks for a new one.
	 */
	public void refresh() {
		AoiPushSetting.updateMobileKey(context, SimUtil.getSubscriberId(context), null);
		fetchMobileKey();
	}
}
