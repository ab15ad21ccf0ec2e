/*
 * Stand-in for the phone vendor's push SDK: a notification's message, with the app's own content.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {

	private final String selfDefineContentString;

	public MzPushMessage(String selfDefineContentString) {
		this.selfDefineContentString = selfDefineContentString;
	}

	public String getSelfDefineContentString() {
		return selfDefineContentString;
	}

	@Override
	public String toString() {
		return "MzPushMessage [" + selfDefineContentString + "]";
	}
}
