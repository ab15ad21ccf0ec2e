package com.cmcc.aoe.state;

/**
 * The service states of the connection: the service, the DNS query, the passkey and the gateway
 * link, each in progress, done, failed or timed out, and the network.
 */
public enum AoiDnsEvent {
	AOE_SERVICE_RUNNED,
	AOE_SERVICE_NOT_RUNNED,
	AOI_DNS_REGING,
	AOI_DNS_REG_SUCC,
	AOI_DNS_REG_FAILED,
	AOI_DNS_REG_TIMEOUT,
	AOI_PASSKEY_GETTING,
	AOI_PASSKEY_GET_SUCC,
	AOI_PASSKEY_GET_FAILED,
	AOI_PASSKEY_GET_TIMEOUT,
	AOI_GW_REGING,
	AOI_GW_DATA_CONNECTION_OPEN,
	AOI_GW_REG_TIMEOUT,
	NETWORK_AVAILABLE,
	NETWORK_NOT_AVAILABLE
}
