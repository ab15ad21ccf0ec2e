/*
 * Manages one TCP or SSL socket for a subclass. connectInternal records the target, enforces a
 * connect-count limit and starts a daemon SocketLauncher. The launcher opens the socket, calls
 * onSocketConnected, then reads until EOF or error, passing each chunk to onDataReceived, and ends
 * with closeSocket. Errors reach the subclass through onSocketError with a numeric code. stateLock
 * guards the socket for connecting, writing, closing and isConnected, and retryPolicy must be set
 * before a plain connect.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.service.BackoffPolicy;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SslSocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSocket;

public abstract class BaseSocketConnection
{
	private final String		tag	= "SocketWorker";
	protected Context			context;
	private String				host;
	private int					port;
	private boolean				isSsl;
	private boolean				persistent;
	private Socket				socket	= null;
	private SocketLauncher		launcher;

	protected AoiConnectionBase.ConnectionState	state	= AoiConnectionBase.ConnectionState.EDisconnected;

	/**
	 * Guards state and the socket. It is this connection's own, since state itself changes.
	 */
	protected final Object		stateLock	= new Object();

	protected BackoffPolicy		retryPolicy	= null;

	public abstract void onSocketError(int errorCode, String desc);

	protected abstract void onSocketConnected();

	protected abstract void onDataReceived(byte[] receiveBytes, int size);

	protected abstract void registerThread();

	protected boolean closeSocket()
	{
		// Cancelling only takes effect if the launcher has not yet reached its running check in
		// run; a launcher already connecting or reading is not stopped by this.
		if (launcher != null)
		{
			launcher.cancel();
			launcher = null;
		}

		synchronized (stateLock)
		{
			if (socket != null)
			{
				try
				{
					// Only a connected socket is closed and cleared; an unconnected one stays
					// referenced, and the method returns true on every path.
					if (socket.isConnected())
					{
						if (socket instanceof SSLSocket)
						{
							socket.close();
						}
						else
						{
							try
							{
								// Closing a Socket's input stream closes the socket itself, so the
								// output-stream call may throw SocketException, caught below; the
								// finally block closes the socket either way.
								if (socket.getInputStream() != null)
								{
									socket.getInputStream().close();
								}

								if (socket.getOutputStream() != null)
								{
									socket.getOutputStream().close();
								}
							} catch (SocketException e)
							{
								e.printStackTrace();
							} finally
							{
								socket.close();
							}
						}
						socket = null;
					}
				} catch (IOException e)
				{
					try
					{
						socket.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
					socket = null;
				}

				return true;
			}
		} 
		return true;
	}

	protected void connectInternal(String host, int port, boolean isSsl, boolean persistent)
	{
		// Holds the monitor of this, which initConnection also holds for the whole connection
		// including readLoop, so a new connectInternal waits until a running read loop has ended.
		synchronized (this)
		{
			this.port = port;
			this.host = host;
			this.isSsl = isSsl;
			this.persistent = persistent;

			// When the limit is hit, error code 0 is reported and no thread starts; otherwise the
			// stored count grows by one per attempt.
			if (AoiPushSetting.isConnectTooMuch(context))
			{
				onSocketError(0, "connect too much");
				Log.showTestInfo(tag, "connect too much > return ");
				return;
			}

			AoiPushSetting.PstSharedPreferences.addConnectCount(context, 1);

			launcher = new SocketLauncher();
			launcher.setDaemon(true);
			launcher.start();
		}
	}

	public boolean isConnected()
	{
		synchronized (stateLock)
		{
			if (socket != null && socket.isConnected())
			{
				return true;
			}
		}
		return false;
	}

	public void writeBytes(byte[] srcbytes, int timeout) throws Exception
	{
		synchronized (stateLock)
		{
			// A timeout of zero or less writes inline and can block while stateLock is held. A
			// positive timeout is in milliseconds and is bounded by SocketWriter.
			if (timeout <= 0)
			{
				Log.showTestInfo(tag, Thread.currentThread().toString());
				Log.showTestInfo(tag, "start write data to socket..");
				socket.getOutputStream().write(srcbytes);
			}
			else
			{
				new SocketWriter().write(socket, srcbytes, timeout);
			}
		}
	}

	private synchronized void initConnection()
	{
		registerThread();
		synchronized (stateLock)
		{
			// connectSsl and connectPlain have already reported their own failures, codes 4, 5 or
			// 1, so these returns just end the launcher thread.
			if (isSsl)
			{
				if (!connectSsl())
				{
					Log.showTestInfo(tag, "======fail conn150=====");
					return;
				}

			} else if (!connectPlain())
			{
				Log.showTestInfo(tag, "======fail conn160=====");
				return;
			}

			Log.showTestInfo(tag, "===initConnection");
			if ((socket != null) && (!socket.isConnected()))
			{
				Log.showTestInfo(tag, "======fail conn161====");
				onSocketError(2, "initConnection Timed out");
				this.socket = null;
				return;
			}
		}

		Log.showTestInfo(tag, "======initconn162====");

		// onSocketConnected and readLoop run after stateLock is released, so writeBytes and
		// isConnected can take the lock while reading goes on.
		onSocketConnected();

		readLoop();
	}

	private boolean connectSsl()
	{

		if (socket == null)
		{
			socket = SslSocketUtil.createSslSocket(context, host, port);
		}

		Log.showTestInfo(tag, "SSL socket connect ");
		if (socket == null)
		{

			this.onSocketError(4, "SSLUtil return null socket");
			return false;
		}

		return true;

	}

	private boolean connectPlain()
	{

		if (this.socket == null)
		{
			this.socket = new Socket();
		}

		InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
		// The current backoff delay doubles as the connect timeout in milliseconds, and each
		// failure calls increaseDelay before reporting.
		Log.showTestInfo(tag, "socket connect time out RetryPolicy:" + retryPolicy.getCurrentDelay());
		
		try
		{
			socket.connect(socketAddress, retryPolicy.getCurrentDelay());
		} catch (IOException e)
		{
			retryPolicy.increaseDelay();
			onSocketError(5, "openSocket-->IOException:" + e.getMessage());
			try
			{
				if (!socket.isClosed())
				{
					socket.close();
					socket = null;
				}
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return false;

		} catch (IllegalArgumentException e)
		{
			retryPolicy.increaseDelay();
			onSocketError(1, "openSocket-->IllegalArgumentException:" + e.getMessage());
			try
			{
				if (!socket.isClosed())
				{
					socket.close();
					socket = null;
				}
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return false;
		}

		Log.showTestInfo(tag, "socket connect success");
		return true;
	}

	private void readLoop()
	{
		try
		{
			InputStream input = socket.getInputStream();
			// The buffer is reused on every read, so onDataReceived must consume or copy bytes 0
			// to size-1 before it returns.
			byte[] buffer = new byte[1024];
			int read = 0;
			while (input != null)
			{
				read = input.read(buffer);
				if (read < 0)
				{
					break;
				}
				onDataReceived(buffer, read);
			}

			Log.showTestInfo(tag, "read result is " + read);
			this.onSocketError(32, "EOF");
		} catch (IOException e)
		{
			// A reset connection switches retryPolicy to its short delay before reporting code 34.
			// Other IO errors report 34 without that switch, and EOF reports 32.
			if (e.getMessage() != null && e.getMessage().contains("ECONNRESET")){
				retryPolicy.useShortDelay();
			}
			Log.showTestInfo(tag, Thread.currentThread().toString());
			this.onSocketError(34, "doRead-->IOException:" + e.getMessage());
		} catch (Exception ex)
		{
			Log.showTestInfo(tag, Thread.currentThread().toString());
			this.onSocketError(35, "doRead-->Exception:" + ex.getMessage());
		}
		closeSocket();
	}

	private class SocketLauncher extends Thread
	{
		private boolean	running	= true;

		public SocketLauncher()
		{
			super("socket launcher Thread,Thread'id is:" + Thread.currentThread().getId());
			this.running = true;
		}

		@Override
		public void run()
		{
			if (isRunning())
			{
				Log.showTestInfo(tag, "SocketLauncher initConnection");
				initConnection();
			}
			else
			{
				Log.showTestInfo(tag, "socket launcher Thread is stop");
			}
		}

		public void cancel()
		{
			// The flag is guarded by the class monitor, which all launchers share, and run reads
			// it only once, at its start.
			synchronized (SocketLauncher.class)
			{
				this.running = false;
			}

		}

		private boolean isRunning()
		{
			synchronized (SocketLauncher.class)
			{
				return this.running;
			}
		}
	}

	// Writes on its own thread so that the caller can give up after a timeout.
	private class SocketWriter extends Thread
	{
		private Socket		socket;
		private byte[]		data;
		private Exception	writeError	= null;
		private Semaphore	semaphore;

		public SocketWriter()
		{
			super("AOE socket Writer,Thread'id is:" + Thread.currentThread().getId());
			this.semaphore = new Semaphore(0);
		}

		public void write(Socket socket, byte[] bytes, int max_timeout) throws Exception
		{
			this.socket = socket;
			this.data = bytes;
			boolean isHaveWriteHead = true;
			// The caller first waits on the semaphore until run has started and released it, then
			// joins for max_timeout milliseconds. An interrupt during either wait is swallowed and
			// the loop waits again. max_timeout must be positive, since join(0) would wait without
			// limit.
			start();
			while (isHaveWriteHead)
			{
				try
				{
					if (this.semaphore != null)
					{
						this.semaphore.acquire();
					}
					this.semaphore = null;
					join(max_timeout);
					isHaveWriteHead = false;
				} catch (Exception ex)
				{

				}
			}

			// If the writer is still alive after the join, TimeoutException is thrown while the
			// writer thread keeps writing in the background.
			if (isAlive())
			{
				Log.showTestInfo(tag, Thread.currentThread().toString());
				Log.showTestInfo(tag, "SocketWriter doWrite timeout");
				throw new TimeoutException();
			}

			synchronized (this)
			{
				if (this.writeError != null)
				{
					Log.showTestInfo(tag, Thread.currentThread().toString());
					Log.showTestInfo(tag, "SocketWriter doWrite exception");
					throw this.writeError;
				}
			}

			Log.showTestInfo(tag, Thread.currentThread().toString());
			Log.showTestInfo(tag, "SocketWriter doWrite complete");
		}

		@Override
		public void run()
		{
			try
			{
				// Releasing first lets the caller's acquire return before the possibly blocking
				// write begins.
				this.semaphore.release();
				Log.showTestInfo(tag, Thread.currentThread().toString());
				Log.showTestInfo(tag, "start to write data..");
				this.socket.getOutputStream().write(this.data);
				

				Log.showTestInfo(tag, "write data is success");
			} catch (Exception ex)
			{
				Log.showTestInfo(tag, Thread.currentThread().toString());
				Log.showTestInfo(tag, "SocketWriter write Exception");
				synchronized (this)
				{
					// Stored under the thread's own monitor and rethrown to the caller by write.
					this.writeError = ex;
				}
			}
		}

	}

}
