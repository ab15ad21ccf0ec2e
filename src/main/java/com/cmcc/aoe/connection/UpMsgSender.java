package com.cmcc.aoe.connection;

import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.QueuedMessage;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.watchdog.ThreadRecord.ThreadKind;
import com.cmcc.aoe.watchdog.ThreadWatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.REG;

/**
 * 1.如果消息队列没数据等待 2.获取消息队列 3.发送消息 4.如果发送成功，根据消息类型做处理，并将消息入运行时存储队列
 * 
 */
public class UpMsgSender extends Thread {

	private AoiGwConnection connection;
	private boolean running = true;

	public UpMsgSender(AoiConnectionBase connection) {
		// Only an AoiGwConnection is accepted here. Any other AoiConnectionBase fails this cast.
		this.connection = (AoiGwConnection) connection;
	}

	@Override
	public void run() {
		ThreadWatchDog.registerThread(this, ThreadKind.EAoeUpMsgSender);
		while (running) {
			// Nothing is taken from sendQueue while pendingQueue is full. The thread goes straight
			// to waiting.
			boolean hasRoom = !AoiStateManager.pendingQueue.isFull();
			// 1.获取消息
			while (hasRoom) {
				QueuedMessage msg = AoiStateManager.sendQueue.peek();
				if (msg != null) {
					IAoiMessage aoiMsg = msg.getAoiMessage();
					// An expired message is not sent, but it is still removed from the queue
					// below.
					if (msg.getSessionId().compareTo(AoeUtil.getCurrentTimestamp()) > 0) {
						// 2.发送消息
						try {
							// Only a REG whose task is named "reg" goes through shouldSendReg.
							// A REG under any other task name is always sent.
							boolean shouldSend = !(aoiMsg instanceof REG) || !"reg".equals(msg.getDbMessage().getType())
									|| shouldSendReg(msg);
							if (shouldSend) {
								// 3.将消息添加到运行时队列中, before the send: the response can come
								// before send returns
								msg.setSessionId(AoeUtil.getTimestampPlus30Seconds());
								AoiStateManager.pendingQueue.enqueue(msg);
							}
							if (aoiMsg instanceof POST) {
								POST post = (POST) aoiMsg;
								post.setContentEncoding(NotiPostBase.ContentEncoding.identity);
								connection.send(post);
							} else if (aoiMsg instanceof REG) {
								Log.showTestInfo("AoeUpMsgSender", "msg.getTask is " + msg.getDbMessage().getType() + ", Send is :" + shouldSend);
								if (shouldSend) {
									REG reg = (REG) aoiMsg;
									connection.send(reg);
								} else {

									Log.showTestInfo("AoeUpMsgSender", "===ignore==reg==" + shouldSend);
								}
							} else if (aoiMsg instanceof LOG) {
								LOG log = (LOG) aoiMsg;
								connection.send(log);
							} else {
								connection.send(aoiMsg);
							}
						} catch (AOIException e) {
							Log.e("AoeUpMsgSender", e.getMessage());
							AoiStateManager.pendingQueue.removeMessage(msg);
							// A failed send means the link is down: the message stays at the
							// head of sendQueue and this sender ends. startHeartbeat starts a new
							// one with the next link, which sends it.
							running = false;
							break;
						}
					}
					// 4.将消息移出队列
					AoiStateManager.sendQueue.dequeue();
				} else {
					break;
				}
			}
			{
				// 5.队列数据为空，等待
				try {
					AoiStateManager.sendQueue.awaitMessage();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Suppresses the REG when a "reg" task is stored, when the app already has a non-empty regId,
	 * or when a version record exists for its appId and the service is public, since only then
	 * does the connect REG accept every known app id.
	 */
	private boolean shouldSendReg(QueuedMessage msg) {
		if (AoeDbHelper.getInstance(connection.getContext()).findTaskByType("reg") != null)
			return false;
		AoeApp app = AoeAppStore.getInstance(connection.getContext()).getByAppId(msg.getDbMessage().getAppId());
		if (app != null && app.getToken() != null && !app.getToken().equals(""))
			return false;
		if (!AoeUtil.checkAoeServiceConfig(connection.getContext())
				&& AoeVersionDao.getInstance(connection.getContext()).getByAppId(msg.getDbMessage().getAppId()) != null)
			return false;
		return true;
	}

	public void stopRunning() {
		// This takes effect only when the loop next checks running, after the current wait
		// returns.
		running = false;
	}

}
