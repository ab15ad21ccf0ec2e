package com.cmcc.aoe.db;

import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

/**
 * One piece of work for the gateway: a registration, post, push switch or log of an app, or a
 * pending request (dnsreg, passkeyreg, reg, heart) whose answer is awaited until its deadline.
 */
public class AoeTask {

	private String type;
	private String appId;
	private String packageName;
	private String deadline;
	private byte[] data;
	private String sequence = String.valueOf(BaseFactory.getM_SEQ());
	private String sessionId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Milliseconds since the epoch, as text.
	 */
	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * The MSEQ of the message built from this task, by which its response is matched.
	 */
	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return "AoeTask [type=" + type + ", appId=" + appId + ", packageName=" + packageName + ", deadline="
				+ deadline + ", sequence=" + sequence + "]";
	}
}
