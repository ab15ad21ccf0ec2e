package com.synolor.gegw.aoi.protocol;

/**
 * An addressed party, written "TYPE=value", such as "LID=123" or "APPID=123456789012".
 */
public class ClientNumber {

	public enum ClientNumberType {
		LID, APPID
	}

	private final ClientNumberType type;
	private final String value;

	public ClientNumber(ClientNumberType type, String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return type + "=" + value;
	}
}
