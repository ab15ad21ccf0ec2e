/*
 * Turns socket connection events into states of the shared AoiStateManager state machine. A
 * connect sets the connected state. A disconnect sets the disconnected state together with a
 * reason picked from the error code: 0, 1, 2-6, 16-19, 32-35 and 48-49 each map to one reason, and
 * every other code maps to the unknown reason.
 */
package com.cmcc.aoe.service;

import android.content.Context;

import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.DisconnectReason;
import com.cmcc.aoe.state.SocketState;

/**
 * Handles socket events in AOE
 */
public class AoeSocketEventHandler implements ConnectionListener {

	private final String tag = "AoeSocketEventHandler";

	/**
	 * The context is accepted but not kept; the handler holds no state of its own.
	 */
	public AoeSocketEventHandler(Context context) {
	}

	@Override
	public void onSocketConnected() {
		AoiStateManager.stateMachine.setSocketState(SocketState.AOE_SOCK_CONNECTED);
	}
	
	/**
	 * Each branch sets both the disconnected state and the reason in a single call, so the state
	 * machine never sees one without the other.
	 */
	@Override
	public void onSocketDisconnected(int errorCode) {
        // map the socket error code to a disconnect reason
        switch (errorCode) {
        case 0:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_CONNECT_MUCH);
            break;
        case 1:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_CONNECT_EXCEPTION);
            break;
        case 48:
        case 49:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_CLOSED_EXCEPTION);
            break;
        case 16:
        case 17:
        case 18:
        case 19:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_WRITE_EXCEPTION);
            break;
        case 32:
        case 33:
        case 34:
        case 35:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_READ_EXCEPTION);
            break;
        // Any code outside the listed groups, negative values included, is reported with the
        // unknown reason.
        default:
            AoiStateManager.stateMachine.setSocketStateWithReason(SocketState.AOE_SOCK_DISCONNECTED, DisconnectReason.AOE_SOCK_UNKNOWN);
            break;
        }
	}
}
