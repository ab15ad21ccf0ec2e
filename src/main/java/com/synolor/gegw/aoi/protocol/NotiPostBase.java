package com.synolor.gegw.aoi.protocol;

/**
 * What NOTI (gateway to client) and POST (client to gateway) share: the addressed parties and a
 * body of the header's content length.
 */
public abstract class NotiPostBase extends AoiMessage {

	public static final int SYNC = 0;
	public static final int ASYNC = 1;

	public enum ContentEncoding {
		identity, gzip
	}

	protected NotiPostBase(AoiMethod type) {
		super(type);
	}

	public ContentEncoding getContentEncoding() {
		String encoding = getHeader("CONTENT-ENCODING");
		return encoding == null ? ContentEncoding.identity : ContentEncoding.valueOf(encoding);
	}

	public void setContentEncoding(ContentEncoding encoding) {
		setHeader("CONTENT-ENCODING", encoding);
	}

	public void setTransMod(int transMod) {
		setHeader("TRANSMOD", transMod);
	}

	public void setDst(ClientNumber dst) {
		setHeader("DST", dst);
	}

	public void setSrc(ClientNumber src) {
		setHeader("SRC", src);
	}

	public String getDstAppid() {
		return getHeader("DSTAPPID");
	}

	public void setDstAppid(String dstAppid) {
		setHeader("DSTAPPID", dstAppid);
	}

	public void setSrcSP(String srcSP) {
		setHeader("SRCSP", srcSP);
	}

	public int getPushType() {
		return getInt("PUSHTYPE");
	}

	public void setPushType(int pushType) {
		setHeader("PUSHTYPE", pushType);
	}

	/**
	 * Base32 JSON that tells how the push is shown.
	 */
	public String getPushProperty() {
		return getHeader("PUSHPROPERTY");
	}

	public void setPushProperty(String pushProperty) {
		setHeader("PUSHPROPERTY", pushProperty);
	}

	/**
	 * The sender's id of this message, by which a NOTI seen twice is known.
	 */
	public String getClientMsgId() {
		return getHeader("CLIENTMSGID");
	}

	public void setClientMsgId(String clientMsgId) {
		setHeader("CLIENTMSGID", clientMsgId);
	}

	public String getTaskId() {
		return getHeader("TASKID");
	}

	public void setTaskId(String taskId) {
		setHeader("TASKID", taskId);
	}
}
