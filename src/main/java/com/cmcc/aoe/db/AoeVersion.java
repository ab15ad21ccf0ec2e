/*
 * Holds one row of the versions table managed by AoeVersionDao. Every field is a string, including
 * addTime and aoeConfig, and is copied in and out by that DAO's toContentValues and
 * cursorToVersion.
 */
package com.cmcc.aoe.db;

import android.provider.BaseColumns;

import java.io.Serializable;

public class AoeVersion implements BaseColumns, Serializable{
	private String version;
	private String pkgName;
	private String appId;
	private String serviceName;
	private String addTime;
	/**
	 * Must be non-empty before saving, because AoeVersionDao.toContentValues throws otherwise;
	 * queryVersions filters on this being 0 or 1.
	 */
	private String aoeConfig;
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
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
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getAoeConfig() {
		return aoeConfig;
	}
	public void setAoeConfig(String aoeConfig) {
		this.aoeConfig = aoeConfig;
	}
	/**
	 * Leaves aoeConfig out of the text.
	 */
	@Override
	public String toString() {
		return "AoeVersion [version=" + version + ", pkgName=" + pkgName
				+ ",appid=" + appId + ",serviceName=" + serviceName
				+ ",addtime=" + addTime + "]";
	}
	
}
