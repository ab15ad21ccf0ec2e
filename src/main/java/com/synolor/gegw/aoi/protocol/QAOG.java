package com.synolor.gegw.aoi.protocol;

/**
 * An app's signed query to the DNS for its gateway.
 */
public class QAOG extends AoiMessage {

	public QAOG(String appkey, String sign, long timestamp, int mseq) {
		super(AoiMethod.QAOG);
		setHeader("APPKEY", appkey);
		setHeader("SIGN", sign);
		setHeader("TIMESTAMP", timestamp);
		setMSEQ(mseq);
	}
}
