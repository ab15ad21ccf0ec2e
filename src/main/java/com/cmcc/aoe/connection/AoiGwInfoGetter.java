/*
 * Sends the client's DNS registration, a REG message, to the AOI gateway once the connection is
 * ready, and arms a timeout for the reply. onReady starts a DnsRegLauncher thread. That thread
 * reads the subscriber id and picks the card or no-card path by whether SimUtil reports a China
 * Mobile SIM. Each path replaces the stored "dnsreg" task, writes the REG, then swaps in a fresh
 * TimeoutChecker for that task. Replies are left to the DnsMessageProcessor set in the
 * constructor.
 */
package com.cmcc.aoe.connection;

import android.content.Context;

import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.message.DnsMessageProcessor;
import com.cmcc.aoe.service.ConnectionListener;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.cmcc.aoe.watchdog.ThreadRecord.ThreadKind;
import com.cmcc.aoe.watchdog.ThreadWatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;

public class AoiGwInfoGetter extends AoiConnectionBase {

	private final String tag = "AoiGwInfoGetter";
	Context context;
	/**
	 * Holds at most one checker: every successful send interrupts and drops the previous one
	 * before starting its own.
	 */
	TimeoutChecker timeoutChecker;

	@Override
	public boolean connect(String host, int port) {
		return openConnection(host, port, false);
	}

	@Override
	protected void registerThread() {
		ThreadWatchDog.registerThread(Thread.currentThread(),
				ThreadKind.EAoiGwInfoGetter);
	}

	public AoiGwInfoGetter(ConnectionListener listener, Context context) {
		super(listener, context);
		this.messageHandler = new DnsMessageProcessor(this);
		this.context = context;
	}

	@Override
	protected void onReady() {	
		// Registration runs on a fresh thread, so onReady returns without waiting on the SIM
		// lookup, the database work or the socket write.
		DnsRegLauncher launcher = new DnsRegLauncher();
		launcher.start();
	}

	class DnsRegLauncher extends Thread {
		@Override
		public void run() {
			String simnum = SimUtil.getSubscriberId(context);
			boolean isMobile = SimUtil.isChinaMobileSim(simnum, context);
			if (isMobile) {
				// has a mobile card in the phone
				sendDnsRegisterWithCard();
			} else {
				// no mobile card in the phone
				sendDnsRegisterNoCard();
			}
		}
	}

	private void sendDnsRegisterWithCard() {
		AoeTask dbTask = new AoeTask();
		dbTask.setType("dnsreg");
		dbTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());

		// Deleting every "dnsreg" task before the insert means a repeated registration leaves only
		// the newest task and its deadline in the database.
		AoeDbHelper.getInstance(context).deleteByType("dnsreg");
		AoeDbHelper.getInstance(context).insertTask(dbTask);

		boolean isPrivate = AoeUtil.checkAoeServiceConfig(context);

		String lid = AoiPushSetting.readLidFace(context, isPrivate, null);
		// The subscriber id is read a second time here and sent as the REG phone number, with user
		// type Mobile.
		String phonenumber = SimUtil.getSubscriberId(context);
		REG dnsReg = RegFactory.getClientToAoiDNS(lid, phonenumber);
		dnsReg.setUserType(UserType.Mobile);

		Log.showTestInfo(tag, "send aoi DNS info,Have a card");
		try {
			// A timeout of -1 is passed to write. An AOIException skips the checker and reports
			// error code 17 through onSocketError.
			this.write(dnsReg, -1);
			if (timeoutChecker != null) {
				timeoutChecker.interrupt();
				timeoutChecker = null;
			}
			// The checker starts only after write returns; if the write throws, the stored task
			// has no checker.
			timeoutChecker = new TimeoutChecker(context);
			timeoutChecker.setTask(dbTask);
			timeoutChecker.start();
		} catch (AOIException e) {
			this.onSocketError(17, "Write-->AOIException:" + e.getMessage());
		}
	}

	private void sendDnsRegisterNoCard() {
		AoeTask dbTask = new AoeTask();
		dbTask.setType("dnsreg");
		dbTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());

		AoeDbHelper.getInstance(context).deleteByType("dnsreg");
		AoeDbHelper.getInstance(context).insertTask(dbTask);

		boolean isPrivate = AoeUtil.checkAoeServiceConfig(context);
		// No subscriber id is sent on this path; the REG carries the lid and user type NoneNumber.
		String phonenumber = null;
		String lid = AoiPushSetting.readLidFace(context, isPrivate, null);

		REG dnsReg = RegFactory.getClientToAoiDNS(lid, phonenumber);
		dnsReg.setUserType(UserType.NoneNumber);

		Log.showTestInfo(tag, "send aoi DNS info,Have no card");
		try {
			this.write(dnsReg, -1);
			if (timeoutChecker != null) {
				timeoutChecker.interrupt();
				timeoutChecker = null;
			}
			timeoutChecker = new TimeoutChecker(context);
			timeoutChecker.setTask(dbTask);
			timeoutChecker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDisconnectCleanup() {
	}
}
