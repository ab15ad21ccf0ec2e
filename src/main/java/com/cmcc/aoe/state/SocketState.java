/*
 * The socket's three states: disconnected, connecting and connected.
 */
package com.cmcc.aoe.state;

public enum SocketState {
	AOE_SOCK_DISCONNECTED,
	AOE_SOCK_CONNETING,
	AOE_SOCK_CONNECTED
}
