package com.synolor.gegw.aoi.protocol;

/**
 * Asks the passkey service for the key that the gateway link is encrypted with.
 */
public class PASS extends AoiMessage {

	public PASS() {
		super(AoiMethod.PASS);
	}

	public void setID(String id) {
		setHeader("ID", id);
	}
}
