/*
 * Stand-in for the phone vendor's push SDK: the status of a registration, with the push id.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

	private final String pushId;

	public RegisterStatus(String pushId) {
		this.pushId = pushId;
	}

	public String getPushId() {
		return pushId;
	}
}
