package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.protocol.factory.UserAgent;

/**
 * Registration: of a client to the DNS (its id and number), of a client to the gateway (its
 * user agent and the app ids it accepts), or signed, of an SP or gateway.
 */
public class REG extends AoiMessage {

	public REG() {
		super(AoiMethod.REG);
	}

	public REG(String id, int mseq, String aoiId) {
		this();
		setID(id);
		setMSEQ(mseq);
		setHeader("AOIID", aoiId);
	}

	public REG(String id, int mseq, String aoiId, UserAgent ua) {
		this(id, mseq, aoiId);
		setUA(ua);
	}

	public REG(String id, String sign, long timestamp, int mseq) {
		this();
		setID(id);
		setHeader("SIGN", sign);
		setHeader("TIMESTAMP", timestamp);
		setMSEQ(mseq);
	}

	public void setID(String id) {
		setHeader("ID", id);
	}

	public UserType getUserType() {
		String userType = getHeader("USERTYPE");
		return userType == null ? null : UserType.valueOf(userType);
	}

	public void setUserType(UserType userType) {
		setHeader("USERTYPE", userType);
	}

	public void setUA(UserAgent ua) {
		setHeader("UA", ua);
	}

	public void setIMSI(String imsi) {
		setHeader("IMSI", imsi);
	}

	public void setMobileKey(String mobileKey) {
		setHeader("MOBILEKEY", mobileKey);
	}

	/**
	 * The app ids the client accepts pushes for: "a,b," or "+a" to add and "-a" to remove one.
	 */
	public void setACCEPTED(String accepted) {
		setHeader("ACCEPTED", accepted);
	}

	public void setAPN(String apn) {
		setHeader("APN", apn);
	}

	/**
	 * "openid|token;" for each phone info.
	 */
	public void setOpenId(String openId) {
		setHeader("OPENID", openId);
	}
}
