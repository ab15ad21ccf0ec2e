/*
 * Runs as a background thread that fails entries of AoiStateManager.sendQueue still queued at
 * their deadline, waiting on the head entry each time. It never changes the connection state.
 */
package com.cmcc.aoe.connection;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.business.ReportHelper;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.QueuedMessage;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;

/**
 * Fails entries in sendQueue that are still queued when their deadline passes.
 */
public class SendQueueTimeoutChecker extends Thread
{
	private Context		context;
	private volatile boolean running = true;

	public SendQueueTimeoutChecker(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		while (running)
		{
			while (AoiStateManager.sendQueue.size() > 0)
			{
				if (AoiStateManager.sendQueue.isFull())
				{
					Log.showTestInfo("SendMsgCheckerTimeOut", " send queue full 500");
				}
				QueuedMessage queuedMessage = AoiStateManager.sendQueue.peek();
				long deadline = Long.parseLong(queuedMessage.getSessionId());
				// The deadline is epoch milliseconds taken from the session id. A past deadline
				// makes sleep throw IllegalArgumentException, and the entry is handled at once.
				long interval = deadline - System.currentTimeMillis();
				try
				{
					// Every exception is caught here, including InterruptedException, so an
					// interrupt during the sleep does not stop the thread; an interrupt during
					// awaitMessage breaks the loop.
					Thread.sleep(interval);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				if (AoiStateManager.sendQueue.getMessages().contains(queuedMessage))
				{
					AoeTask dbMessage = queuedMessage.getDbMessage();

					// Business app entries are removed by request id and handed to ReportHelper;
					// no callback is made for them.
					if (dbMessage.getAppId().equals(Params.BUSINESS_APPID))
					{
						AoiStateManager.sendQueue.removeById(queuedMessage.getRequestId());
						ReportHelper.handleTimeout(context, new String(dbMessage.getData()));
						continue;
					}

					Log.showTestInfo("SendMsgCheckerTimeOut", "type:"+dbMessage.getType() + ",appid:" + dbMessage.getAppId() + " send time out");
					try
					{

						ProcessorUtil.callbackResult(context, dbMessage.getAppId(),
								dbMessage.getType() + "FAILED", dbMessage.getData(), null);
					} catch (RemoteException e)
					{
						// A RemoteException from the callback falls back to saveAndWakeup with the
						// unsuffixed type.
						ProcessorUtil.saveAndWakeup(context, dbMessage.getAppId(),
								dbMessage.getType(), dbMessage.getData(), null, null, null, null);
					}
					AoiStateManager.sendQueue.removeMessage(queuedMessage);
				}
			}
			try
			{
				AoiStateManager.sendQueue.awaitMessage();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		running = false;
		
		

	}

	/**
	 * Clears the flag only; the loop checks it after awaitMessage returns.
	 */
	public void shutdown()
	{
		running = false;
	}

}
