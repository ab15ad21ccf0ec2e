/*
 * Keeps a socket connection's three states (EDisconnected, EConnecting, EConnected) under
 * stateLock and routes all reads and writes through them. openConnection moves EDisconnected to
 * EConnecting and starts the inherited connect. onSocketConnected then moves to EConnected, builds
 * a new parser and calls the subclass hook onReady. Received bytes are parsed into messages, and
 * each message goes to messageHandler, whose reply is written back. Read failures, write failures
 * and close all lead to onSocketError, which calls doDisconnectCleanup and then the subclass hook
 * onDisconnectCleanup.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.SocketState;
import com.cmcc.aoe.message.MessageProcessor;
import com.cmcc.aoe.service.BackoffPolicy;
import com.cmcc.aoe.service.ConnectionListener;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.WifiUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * tcpConnection的抽象类，维护消息消息的读和写
 * 写：调用父类的write方法
 * 读：重写读的onDataReceived方法
 */
public abstract class AoiConnectionBase extends BaseSocketConnection {
	/**
	 * Gets onSocketConnected when a link comes up and onSocketDisconnected with a reason code when
	 * a live link fails or is closed.
	 */
	protected ConnectionListener listener;
	/**
	 * A new parser is made on each successful connect, so no partial bytes carry over from an
	 * earlier link; it is null before the first connect.
	 */
	protected ByteBufferedMessageParser parser = null;
	/**
	 * Not assigned here; a subclass must set it before data arrives, because onDataReceived calls
	 * process on it.
	 */
	public MessageProcessor messageHandler;

	abstract protected void onReady();

	abstract protected void onDisconnectCleanup();

	/**
	 * Starts in EDisconnected, the only state from which openConnection will begin a connect.
	 */
	protected AoiConnectionBase(ConnectionListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		this.retryPolicy = new BackoffPolicy();
		state = ConnectionState.EDisconnected;
	}

	public boolean connect(String ip, int port) {
		return openConnection(ip, port, false);
	}

	public BackoffPolicy getRetryPolicy() {
		return this.retryPolicy;
	}

	/**
	 * Returns true only when this call moved the state out of EDisconnected; while connecting or
	 * connected it returns false and starts nothing. cellular is true when a mobile network is
	 * active and Wi-Fi is not connected, and it is passed to connectInternal.
	 */
	protected boolean openConnection(String ip, int port, boolean isSsl) {
		boolean result = false;
		boolean cellular = false;
		synchronized (stateLock) {
			if (this.state == AoiConnectionBase.ConnectionState.EDisconnected) {
				AoiStateManager.stateMachine.setSocketState(SocketState.AOE_SOCK_CONNETING);
				this.state = AoiConnectionBase.ConnectionState.EConnecting;
				if (NetworkUtil.isMobileNetwork(this.context)  && !WifiUtil.isWifiConnected(this.context) ) {
					cellular = true;
				}
				Log.showTestInfo("AoiConnectionBase", "openConnection mState = " + this.state);
				result = true;
			} else {
				Log.showTestInfo("AoiConnectionBase", "syncMessage openConnection return = " + result);
			}
		}
		// Outside the state lock: connectInternal waits for this connection's monitor, which a
		// reader still in readLoop holds until its onSocketError has taken the state lock.
		if (result) {
			super.connectInternal(ip, port, isSsl, cellular);
		}
		return result;
	}

	@Override
	protected void onSocketConnected() {
		synchronized (stateLock) {
			try {
				Log.showTestInfo("AoiConnectionBase", "socket Connected start");
				// If close or an error ran during the connect, the state is no longer EConnecting,
				// so the new socket is closed instead of used.
				if (state == ConnectionState.EConnecting) {
					// 初始化读成员,抽象给子类方法
					parser = new ByteBufferedMessageParser();
					state = ConnectionState.EConnected;
					listener.onSocketConnected();
					onReady();
					Log.showTestInfo("AoiConnectionBase", "socket Connected finish");
				} else {
					// /断开了就释放连接
					doDisconnectCleanup();
				}
			} catch (Exception e) {
				// Exceptions from the listener or onReady are only printed, so the state stays
				// EConnected.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSocketError(int reason, String description) {
		synchronized (stateLock) {
			Log.showTestInfo("AoiConnectionBase", "Socket error:" + reason + ", socketDisconnected reason: " + description);
			Log.showTestInfo("AoiConnectionBase", "Socket disconnect: " + NetworkUtil.getNetworkType(context));
			Log.showTestInfo("AoiConnectionBase", "Socket ConnectionState = " + state);
			// Both live states clean up and notify the listener; from EDisconnected nothing is
			// notified, so a repeated error after cleanup reports only once.
			if (state == ConnectionState.EConnecting) {
				// 释放连接资源
				doDisconnectCleanup();
				// /返回消息通知连接失败
				listener.onSocketDisconnected(reason);
			} else if (state == ConnectionState.EConnected) {
				// 释放连接资源
				doDisconnectCleanup();
				// /返回消息通知断开连接
				listener.onSocketDisconnected(reason);
			} else {
				state = ConnectionState.EDisconnected;
			}
		}
	}

	/**
	 * Every caller shown here holds stateLock; the socket is closed before the subclass hook runs.
	 */
	protected void doDisconnectCleanup() {
		Log.showTestInfo("AoiConnectionBase", "====doDisconnectCleanup130");
		super.closeSocket();
		state = ConnectionState.EDisconnected;
		onDisconnectCleanup();
	}

	/**
	 * 写消息，写失败时按socket错误处理
	 * 
	 * @param message
	 * @param timeout
	 */
	public void write(IAoiMessage message, int timeout) throws AOIProtocolException {
		Log.showTestInfo("AoiConnectionBase", "write:" + message.toBytesString());
		try {
			writeBytes(message.toBytes(), timeout);
		} catch (Exception e) {
			// Every failure, including the not-connected check in writeBytes, becomes
			// onSocketError with reason 19 instead of reaching the caller.
			onSocketError(19, "Write-->AOIException:" + e.getMessage());
		}
	}

	@Override
	public void writeBytes(byte[] data, int timeout) {
		try {
			synchronized (stateLock) {
				// Writes only while EConnected and throws AOIException with StatusCode._418
				// otherwise; sneakyThrow rethrows this, and any checked exception from the
				// inherited write, without declaring it.
				if (state != ConnectionState.EConnected) {
					throw new AOIException(StatusCode._418);
				} else {
					super.writeBytes(data, timeout);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	protected void onDataReceived(byte[] buf, int len) {
		synchronized (stateLock) {
			// Only the first len bytes of buf are data, so they are copied out before being
			// appended. One chunk may hold several messages or part of one; the loop drains every
			// complete message and leaves the rest in the parser.
			byte[] temBuf = new byte[len];
			System.arraycopy(buf, 0, temBuf, 0, len);
			try {
				parser.appendBytes(temBuf);
				IAoiMessage aoiMsg;
				while ((aoiMsg = parser.getMessage()) != null) {
					Log.showTestInfo("AoiConnectionBase", "Received Data:\n" + aoiMsg.toBytesString());
					IAoiMessage response = messageHandler.process(aoiMsg);
					if (response != null) {
						write(response, -1);
					}
				}
			} catch (AOIProtocolException e) {
				Log.e("AoiConnectionBase", "socket Received Data-->AOIProtocolException:" + e.getMessage());
				onSocketError(16, e.getMessage() + ",detail:" + e);
			} catch (AOIException e) {
				Log.e("AoiConnectionBase", "socket Received Data-->AOIException:" + e.getMessage() + ",detail:" + e);
				onSocketError(17, e.getMessage());
			} catch (Exception e) {
				Log.e("AoiConnectionBase", "socket Received Data-->Exception:" + e.getMessage() + ",detail:" + e);
				onSocketError(18, e.getMessage());
			}
		}
	}

	public void close() {
		Log.showTestInfo("AoiConnectionBase", "===close130===");
		synchronized (stateLock) {
			// /1.通知管理对象关闭连接
			if (state == ConnectionState.EConnected || state == ConnectionState.EConnecting) {
				// /2.断开连接
				onSocketError(48, "close self");
			}
		}
	}

	public Context getContext() {
		return context;
	}

	// 不声明受检异常而抛出任意异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable, checked or not,
		// propagates unchanged; the RuntimeException return type exists only so callers can write
		// throw sneakyThrow(t).
		throw (T) thrown;
	}

	protected enum ConnectionState {
		EDisconnected,
		EConnecting,
		EConnected
	}
}
