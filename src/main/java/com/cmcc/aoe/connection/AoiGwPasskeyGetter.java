/*
 * Requests a gateway passkey once the connection is ready. It stores a "passkeyreg" task, sends a
 * PASS message identified by the stored lid and a fresh message sequence number, and starts a
 * TimeoutChecker for that task. Replies go to the GwPasskeyMessageProcessor set in the
 * constructor.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.message.GwPasskeyMessageProcessor;
import com.cmcc.aoe.service.ConnectionListener;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.watchdog.ThreadRecord.ThreadKind;
import com.cmcc.aoe.watchdog.ThreadWatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

public class AoiGwPasskeyGetter extends AoiConnectionBase
{
	/**
	 * Only one checker is kept; each successful send interrupts the previous checker before
	 * replacing it.
	 */
	TimeoutChecker	timeoutChecker;

	public AoiGwPasskeyGetter(ConnectionListener listener, Context context)
	{
		super(listener, context);
		this.messageHandler = new GwPasskeyMessageProcessor(this);
	}

	@Override
	public boolean connect(String host, int port)
	{
		return openConnection(host, port, true);
	}

	@Override
	protected void registerThread()
	{
		ThreadWatchDog.registerThread(Thread.currentThread(), ThreadKind.EAoiGwPasskeyGetter);
	}

	@Override
	protected void onReady()
	{
		sendPasskeyRequest();
	}

	@Override
	protected void onDisconnectCleanup()
	{
	}

	public void sendPasskeyRequest()
	{
		AoeTask dbTask = new AoeTask();
		dbTask.setType("passkeyreg");
		dbTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());

		// Removing every "passkeyreg" task first leaves only this request's task and deadline
		// stored.
		AoeDbHelper.getInstance(context).deleteByType("passkeyreg");
		AoeDbHelper.getInstance(context).insertTask(dbTask);

		boolean isPrivate = AoeUtil.checkAoeServiceConfig(context);
		PASS pass = new PASS();
		String lid = AoiPushSetting.readLidFace(context, isPrivate, null);
		// The ID field has the form LID=<lid>; if readLidFace returns null, string concatenation
		// makes it LID=null.
		pass.setID("LID=" + lid);
		pass.setMSEQ(BaseFactory.getM_SEQ());

		try
		{
			this.write(pass, -1);
			if (timeoutChecker != null)
			{
				timeoutChecker.interrupt();
				timeoutChecker = null;
			}
			timeoutChecker = new TimeoutChecker(context);
			timeoutChecker.setTask(dbTask);
			timeoutChecker.start();
		} catch (AOIException e)
		{
			// A failed write starts no checker and reports error code 17.
			this.onSocketError(17, "Write-->AOIException:" + e.getMessage());
		}
	}

}
