package com.cmcc.aoe.state;

/**
 * Why a socket went down; AoeSocketEventHandler maps the connections' error codes to these.
 */
public enum DisconnectReason {
	AOE_SOCK_UNKNOWN,
	AOE_SOCK_CONNECT_MUCH,
	AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION,
	AOE_SOCK_CONNECT_EXCEPTION,
	AOE_SOCK_CLOSED_EXCEPTION,
	AOE_SOCK_WRITE_EXCEPTION,
	AOE_SOCK_READ_EXCEPTION,
	AOE_SOCK_IO_EXCEPTION
}
