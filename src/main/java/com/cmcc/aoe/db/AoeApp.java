/*
 * Plain data holder for an app's id, package name, token and an extra string, filled through the
 * constructors or the setters; implementing BaseColumns adds only the _ID and _COUNT column-name
 * constants.
 */
package com.cmcc.aoe.db;

import android.provider.BaseColumns;

public class AoeApp implements BaseColumns {

	private String appId;
	private String pkgName;
	private String token;
	private String extra;

	public AoeApp() {

	}

	public AoeApp(String appId, String pkgName) {
		this.appId = appId;
		this.pkgName = pkgName;
	}

	public AoeApp(String appId, String pkgName, String token) {
		this.appId = appId;
		this.pkgName = pkgName;
		this.token = token;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		// The extra field is left out of this text.
		return "AoeApp [appId=" + appId + ", pkgName=" + pkgName + ", token="
				+ token + "]";
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
