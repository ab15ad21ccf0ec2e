/*
 * Stand-in for the phone vendor's push SDK: the result of a command such as "register".
 */
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {

	private final String command;
	private final long resultCode;
	private final String reason;

	MiPushCommandMessage(String command, long resultCode, String reason) {
		this.command = command;
		this.resultCode = resultCode;
		this.reason = reason;
	}

	public String getCommand() {
		return command;
	}

	public long getResultCode() {
		return resultCode;
	}

	public String getReason() {
		return reason;
	}
}
