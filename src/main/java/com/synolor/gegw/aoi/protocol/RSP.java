package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;

/**
 * The response to a request: its status, the method it answers and what that method returns.
 */
public class RSP extends AoiMessage {

	public RSP() {
		super(AoiMethod.RSP);
	}

	public StatusCode getStatusCode() {
		String status = getHeader("STATUS");
		return status == null ? null : StatusCode.parse(status);
	}

	public void setStatusCode(StatusCode statusCode) {
		setHeader("STATUS", statusCode.value() + " " + statusCode.getDesc());
	}

	public AoiMethod getFromMethod() {
		String method = getHeader("METHOD");
		return method == null ? null : AoiMethod.valueOf(method);
	}

	public void setFromMethod(AoiMethod method) {
		setHeader("METHOD", method);
	}

	/**
	 * The tokens of a REG: "appid,token" pairs.
	 */
	public String getToken() {
		return getHeader("TOKEN");
	}

	public void setToken(String token) {
		setHeader("TOKEN", token);
	}

	/**
	 * The heartbeat interval in seconds.
	 */
	public int getHb() {
		return getInt("HB");
	}

	public void setHb(int hb) {
		setHeader("HB", hb);
	}

	public String getCnf() {
		return getHeader("CNF");
	}

	public void setCnf(String cnf) {
		setHeader("CNF", cnf);
	}

	/**
	 * The gateway a DNS REG is given, as "IP=..;PORT=..;SSLPORT=..".
	 */
	public String getAoi() {
		return getHeader("AOI");
	}

	public void setAoi(String aoi) {
		setHeader("AOI", aoi);
	}

	public String getPass() {
		return getHeader("PASS");
	}

	public void setPass(String pass) {
		setHeader("PASS", pass);
	}

	@Override
	public void validate() throws AOIProtocolException {
		super.validate();
		try {
			if (getStatusCode() == null || getFromMethod() == null) {
				throw new AOIProtocolException(StatusCode._400);
			}
		} catch (IllegalArgumentException e) {
			throw new AOIProtocolException(StatusCode._400);
		}
	}
}
