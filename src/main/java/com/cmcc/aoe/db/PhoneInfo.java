/*
 * Holds one phone_info row: four strings that PhoneInfoDao stores through AppIdCodec, and an int
 * flag stored as is.
 */
package com.cmcc.aoe.db;

public class PhoneInfo {
	private String openId;
	private String pkgName;
	private String appId;
	private String token;
	/**
	 * Starts at -1 until set, and that value is written to the flag column if it is never changed.
	 */
	private int flag = -1;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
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

	@Override
	public String toString() {
		return "PhoneInfo appid=" + appId + ",openid=" + openId + ",pkgName="
				+ pkgName + ",flag=" + flag;
	}
}
