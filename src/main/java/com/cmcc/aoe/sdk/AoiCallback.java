package com.cmcc.aoe.sdk;

import android.content.Context;

/**
 * What an app gets from the SDK. The class named by the manifest meta-data "aoicallback" extends
 * it and is made by BindAoeService.
 */
public abstract class AoiCallback {

	/**
	 * code 0 with the app's token, -1 when registering failed.
	 */
	public abstract void onInit(int code, String token);

	public abstract void onUnregister(int errorCode);

	/**
	 * code 0 when the gateway took the posted data.
	 */
	public abstract void onPostData(int code, byte[] result);

	public abstract void onNotifyData(int code, byte[] data);

	/**
	 * The state code of AoeState.stateToCode.
	 */
	public abstract void onState(int state);

	public abstract void onFindToken(int code, String token);

	public abstract void setContext(Context context);
}
