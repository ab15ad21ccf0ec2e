package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.util.MessageTextEncoder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a message are its headers, in the order they were set; the typed getters and
 * setters of each message read and write them.
 */
public abstract class AoiMessage implements IAoiMessage {

	public static final String VERSION = "AOP/2.0";

	private final AoiMethod type;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] content;

	protected AoiMessage(AoiMethod type) {
		this.type = type;
	}

	@Override
	public AoiMethod getType() {
		return type;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public int getMSEQ() {
		return getInt("MSEQ");
	}

	@Override
	public void setMSEQ(int mseq) {
		setHeader("MSEQ", String.valueOf(mseq));
	}

	@Override
	public RSP toResponse() {
		RSP rsp = new RSP();
		rsp.setFromMethod(type);
		rsp.setStatusCode(StatusCode._200);
		rsp.setMSEQ(getMSEQ());
		return rsp;
	}

	@Override
	public byte[] toBytes() {
		return MessageTextEncoder.encode(this);
	}

	@Override
	public String toBytesString() {
		return new String(toBytes());
	}

	@Override
	public void validate() throws AOIProtocolException {
		if (!headers.containsKey("MSEQ")) {
			throw new AOIProtocolException(StatusCode._400);
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * A null value removes the header.
	 */
	public void setHeader(String name, Object value) {
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, String.valueOf(value));
		}
	}

	protected String getHeader(String name) {
		return headers.get(name);
	}

	/**
	 * 0 when the header is absent; a header that is no number raises NumberFormatException.
	 */
	protected int getInt(String name) {
		String value = headers.get(name);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * The body of NOTI, POST and LOG; the others have none.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Also sets the content length to the content's.
	 */
	public void setContent(byte[] content) {
		this.content = content;
		setContentLength(content == null ? 0 : content.length);
	}

	public int getContentLength() {
		return getInt("CONTENT-LENGTH");
	}

	public void setContentLength(int contentLength) {
		setHeader("CONTENT-LENGTH", contentLength);
	}
}
