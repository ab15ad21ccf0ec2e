package com.cmcc.aoe.db;

/**
 * A NOTI that was delivered: its client message id and when it came.
 */
public class NotiRecord {

	private final String seq;
	private final String timestamp;

	public NotiRecord(String seq, String timestamp) {
		this.seq = seq;
		this.timestamp = timestamp;
	}

	public String getSeq() {
		return seq;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
