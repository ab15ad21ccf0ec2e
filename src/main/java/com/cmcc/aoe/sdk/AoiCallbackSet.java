/*
 * A composite AoiCallback whose event methods each loop over a list filled by addCallback and
 * forward their arguments unchanged. An empty set drops every event, and a callback that throws
 * stops delivery to the ones after it.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every callback to each of its callbacks, in the order they were added.
 */
public class AoiCallbackSet extends AoiCallback {

	private final List<AoiCallback> callbacks = new ArrayList<AoiCallback>();

	/**
	 * Duplicates are not filtered, so a callback added twice gets each event twice.
	 */
	public void addCallback(AoiCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void onInit(int code, String token) {
		for (AoiCallback callback : callbacks) {
			callback.onInit(code, token);
		}
	}

	@Override
	public void onUnregister(int errorCode) {
		for (AoiCallback callback : callbacks) {
			callback.onUnregister(errorCode);
		}
	}

	@Override
	public void onPostData(int code, byte[] result) {
		for (AoiCallback callback : callbacks) {
			callback.onPostData(code, result);
		}
	}

	@Override
	public void onNotifyData(int code, byte[] data) {
		for (AoiCallback callback : callbacks) {
			callback.onNotifyData(code, data);
		}
	}

	@Override
	public void onState(int state) {
		for (AoiCallback callback : callbacks) {
			callback.onState(state);
		}
	}

	@Override
	public void onFindToken(int code, String token) {
		for (AoiCallback callback : callbacks) {
			callback.onFindToken(code, token);
		}
	}

	@Override
	public void setContext(Context context) {
		for (AoiCallback callback : callbacks) {
			callback.setContext(context);
		}
	}
}
