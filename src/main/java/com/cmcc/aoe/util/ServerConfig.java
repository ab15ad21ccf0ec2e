/*
 * Maps the current environment from EnvConfig to the server host, port and SMS code. getHost falls
 * back to a fixed address for any environment without its own case, including the online one, and
 * getPort falls back to the online port. getSmsCode returns one constant for every environment.
 */
package com.cmcc.aoe.util;

import com.cmcc.aoe.config.EnvConfig;
import com.cmcc.aoe.config.Params;

public class ServerConfig {
	public static String getHost() {
		String host = "203.0.113.10";
		switch (EnvConfig.currentEnvironment) {
			case SYNOLOR_DEV_ENV:
				host = "dev.server.example";
				break;
			case SYNOLOR_TEST_ENV:
				host = "test.server.example";
				break;
			case CMCC_ENV:
				host = "dns.server.example";
				break;
		}
		return host;
	}

	public static int getPort() {
		int port = Params.SYNOLOR_ONLINE_ENV_AOI_DNS_SERVER_PORT;
		switch (EnvConfig.currentEnvironment) {
			case SYNOLOR_ONLINE_ENV:
				port = Params.SYNOLOR_ONLINE_ENV_AOI_DNS_SERVER_PORT;
				break;
			case SYNOLOR_DEV_ENV:
				port = Params.SYNOLOR_DEV_ENV_AOI_DNS_SERVER_PORT;
				break;
			case SYNOLOR_TEST_ENV:
				port = Params.SYNOLOR_TEST_ENV_AOI_DNS_SERVER_PORT;
				break;
			case CMCC_ENV:
				port = Params.CMCC_ENV_AOI_DNS_SERVER_PORT;
				break;
		}
		return port;
	}

	public static String getSmsCode() {
		switch (EnvConfig.currentEnvironment) {
			default:
				return "00000000";
		}
	}
}
