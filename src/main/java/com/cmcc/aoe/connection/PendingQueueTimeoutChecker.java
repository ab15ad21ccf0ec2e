/*
 * Waits on the head of the pending queue until the deadline held in its session id, then handles
 * it only if it is still queued. Business app entries go to ReportHelper; others get a
 * "<type>FAILED" callback and may push the state machine into timeout. When the queue empties, the
 * thread blocks in awaitMessage.
 */
package com.cmcc.aoe.connection;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.business.ReportHelper;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.QueuedMessage;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;

/**
 * Fails entries in pendingQueue still present at their deadline and moves the connection state to
 * AOI_GW_REG_TIMEOUT when needed.
 */
public class PendingQueueTimeoutChecker extends Thread
{
	private Context context;
	private volatile boolean running = true;

	public PendingQueueTimeoutChecker(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{

		while (running)
		{
			while (AoiStateManager.pendingQueue.size() > 0)
			{
				if (AoiStateManager.pendingQueue.isFull())
				{
					Log.showTestInfo("SentMsgCheckerTimeOut", " sent queue full 500");
				}
				
				
				QueuedMessage queuedMessage = AoiStateManager.pendingQueue.peek();
				// The session id holds the deadline as epoch milliseconds: a deadline 5000 ms
				// ahead gives a 5000 ms sleep. Only the head is waited on, so later entries are
				// checked after it, in queue order.
				long deadline = Long.parseLong(queuedMessage.getSessionId());
				long interval = deadline - System.currentTimeMillis();
				try
				{
					// A deadline already past gives a negative interval, so sleep throws
					// IllegalArgumentException, which is printed and the entry is handled at once.
					// An interrupt here ends the thread.
					Thread.sleep(interval);
				} catch (InterruptedException e)
				{
					return;
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// An entry answered and removed during the sleep is skipped, and the loop moves on
				// to the new head.
				if (AoiStateManager.pendingQueue.getMessages().contains(queuedMessage))
				{
					AoeTask dbMessage = queuedMessage.getDbMessage();
					if (dbMessage.getAppId().equals(Params.BUSINESS_APPID))
					{
						AoiStateManager.pendingQueue.removeById(queuedMessage.getRequestId());
						ReportHelper.handleTimeout(context, new String(dbMessage.getData()));
						continue;
					}
					Log.showTestInfo("SentMsgCheckerTimeOut", "type:" + dbMessage.getType() + ",appid:" + dbMessage.getAppId() + " sent time out");
					// 如果当前是DATA_CONNECTION_OPEN状态，则进入TIMEOUT状态
					if (AoiStateManager.stateMachine.getState().getServiceState() == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN)
					{
						AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
					}

					try
					{
						ProcessorUtil.callbackResult(context, dbMessage.getAppId(),
								dbMessage.getType() + "FAILED", dbMessage.getData(), null);
					} catch (RemoteException e)
					{
						// If the callback fails remotely, the result is stored through
						// saveAndWakeup with the plain type, without the FAILED suffix.
						ProcessorUtil.saveAndWakeup(context, dbMessage.getAppId(),
								dbMessage.getType(), dbMessage.getData(), null, null, null, null);
					}
					AoiStateManager.pendingQueue.removeMessage(queuedMessage);

				}

			}

			try
			{
				AoiStateManager.pendingQueue.awaitMessage();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}


		}
		running = false;
	}

	public void shutdown()
	{
		// Only clears the flag; the thread leaves once awaitMessage returns or is interrupted.
		running = false;
	}

}
