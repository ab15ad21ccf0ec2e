package com.cmcc.aoe.state;

/**
 * The gateway the DNS gave: its host, push and TLS ports, and the IMSI it was given for.
 */
public class AoiGwInfo {

	private final String host;
	private final int pushPort;
	private final int sslPort;
	private final String gwAddress;

	public AoiGwInfo(String host, int pushPort, int sslPort, String gwAddress) {
		this.host = host;
		this.pushPort = pushPort;
		this.sslPort = sslPort;
		this.gwAddress = gwAddress;
	}

	public String getHost() {
		return host;
	}

	public int getPushPort() {
		return pushPort;
	}

	public int getSslPort() {
		return sslPort;
	}

	public String getGwAddress() {
		return gwAddress;
	}
}
