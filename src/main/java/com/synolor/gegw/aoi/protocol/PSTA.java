package com.synolor.gegw.aoi.protocol;

import java.util.Map;

/**
 * Turns pushes on or off for app ids of a client.
 */
public class PSTA extends AoiMessage {

	public PSTA() {
		super(AoiMethod.PSTA);
	}

	public void setId(ClientNumber id) {
		setHeader("ID", id);
	}

	/**
	 * Written "appid=on;appid=off".
	 */
	public void setDst(Map<String, Boolean> dst) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Boolean> entry : dst.entrySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue() ? "on" : "off");
		}
		setHeader("DST", sb);
	}
}
