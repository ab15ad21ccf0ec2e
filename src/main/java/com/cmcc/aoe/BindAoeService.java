package com.cmcc.aoe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.tp.TPManager;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

/**
 * Starts the SDK in the app's process: makes the callback the manifest meta-data "aoicallback"
 * names and initialises AoiSDK with it, then hands on what the intent carries: a
 * com.cmcc.aoe.event, third-party push extras, or a third-party push message.
 */
public class BindAoeService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		String appId = AoeUtil.getAppIdFromManifest(this);
		AoiCallback callback = AoiSDK.getAoiCallback();
		boolean started = callback != null;
		if (!started) {
			callback = createCallback();
		}
		if (callback != null && appId != null) {
			AoiSDK.getInstance().init(this, appId, callback, started, 10001);
		}
		if ("com.cmcc.aoe.event".equals(intent.getAction())) {
			AoiSDK.getInstance().sendEvent(intent.getIntExtra("com.cmcc.aoe.event.type", 0));
		}
		if (intent.hasExtra("key_init_tp_push")) {
			TPManager.getInstance().handleIntent(this, intent);
		}
		byte[] tpMsg = intent.getByteArrayExtra(TPUtil.KEY_TP_MSG);
		if (tpMsg != null && callback != null) {
			callback.onNotifyData(0, tpMsg);
		}
		return START_NOT_STICKY;
	}

	private AoiCallback createCallback() {
		String className = AoeUtil.getAoiCallback(this);
		try {
			AoiCallback callback = (AoiCallback) Class.forName(className).newInstance();
			callback.setContext(getApplicationContext());
			return callback;
		} catch (Exception e) {
			Log.e("BindAoeService", "no callback " + className + ": " + e);
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
