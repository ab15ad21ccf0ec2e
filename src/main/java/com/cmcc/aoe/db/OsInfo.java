/*
 * Holds one app's third-party push registration as a plain mutable value with no checks, so any
 * value, null included, is accepted. Its fields match the thirdparty_push columns by name.
 */
package com.cmcc.aoe.db;

/**
 * An app's third-party push registration: the ROM, the app's id and token, the vendor's app id,
 * key and token, and whether it was posted (-1 not yet).
 */
public class OsInfo {

	private String osName;
	private String appId;
	private String token;
	private String tpAppId;
	private String tpAppKey;
	private String tpToken;
	/**
	 * The no-argument constructor leaves this at 0, not -1, so a registration that is not yet
	 * posted needs -1 set explicitly.
	 */
	private int flag;

	public OsInfo() {
	}

	/**
	 * Arguments come in field order, and flag is stored as given.
	 */
	public OsInfo(String osName, String appId, String token, String tpAppId, String tpAppKey, String tpToken, int flag) {
		this.osName = osName;
		this.appId = appId;
		this.token = token;
		this.tpAppId = tpAppId;
		this.tpAppKey = tpAppKey;
		this.tpToken = tpToken;
		this.flag = flag;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTpAppId() {
		return tpAppId;
	}

	public void setTpAppId(String tpAppId) {
		this.tpAppId = tpAppId;
	}

	public String getTpAppKey() {
		return tpAppKey;
	}

	public void setTpAppKey(String tpAppKey) {
		this.tpAppKey = tpAppKey;
	}

	public String getTpToken() {
		return tpToken;
	}

	public void setTpToken(String tpToken) {
		this.tpToken = tpToken;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
