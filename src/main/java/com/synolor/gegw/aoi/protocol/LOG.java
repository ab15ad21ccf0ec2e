package com.synolor.gegw.aoi.protocol;

/**
 * A report the client sends the gateway, in a body of the header's content length.
 */
public class LOG extends AoiMessage {

	public LOG() {
		super(AoiMethod.LOG);
	}

	public void setLogType(int logType) {
		setHeader("LOGTYPE", logType);
	}
}
