/*
 * Stand-in for the phone vendor's push SDK: a pushed message, its content and extras.
 */
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {

	private final String content;
	private final Map<String, String> extra;

	MiPushMessage(String content, Map<String, String> extra) {
		this.content = content;
		this.extra = extra;
	}

	public String getContent() {
		return content;
	}

	public Map<String, String> getExtra() {
		return extra;
	}
}
