/*
 * Stand-in for the phone vendor's push client: the answer to a registration.
 */
package com.coloros.mcssdk.callback;

public interface PushCallback {
	void onRegister(int responseCode, String registerId);
}
