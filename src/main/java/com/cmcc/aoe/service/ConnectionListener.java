package com.cmcc.aoe.service;

/**
 * Hears a connection's socket come up and go down, with the reason code of AoiConnectionBase.
 */
public interface ConnectionListener {

	void onSocketConnected();

	void onSocketDisconnected(int errorCode);
}
