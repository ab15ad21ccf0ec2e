/*
 * Runs the encrypted long-lived gateway link on top of AoiConnectionBase. When the link is up,
 * onReady creates the frame decoder and sends a REG built from stored phone, SIM, network and app
 * data. send checks for EConnected, encodes the message with the hex passkey and a LID key, and
 * writes it while holding Wi-Fi and wake locks. Incoming frames are decrypted with the same
 * passkey and parsed, then handed to LongIpPushMessageProcessor; every message that is not BYE
 * re-arms the heartbeat alarm. REG and heartbeat each store a "reg" or "heart" task and arm a
 * timeout alarm, and onDisconnectCleanup cancels those alarms and the heartbeat.
 */
package com.cmcc.aoe.connection;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.aoe.cache.CacheManager;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.db.PhoneInfo;
import com.cmcc.aoe.db.PhoneInfoDao;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.message.LongIpPushMessageProcessor;
import com.cmcc.aoe.message.MsgConverter;
import com.cmcc.aoe.service.AlarmHelper;
import com.cmcc.aoe.service.BackoffPolicy;
import com.cmcc.aoe.service.ConnectionListener;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.DebugUtil;
import com.cmcc.aoe.util.DeviceUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.cmcc.aoe.util.WifiUtil;
import com.cmcc.aoe.watchdog.ThreadRecord.ThreadKind;
import com.cmcc.aoe.watchdog.ThreadWatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.util.List;

/**
 * 继承于AoiConnectionBase，聚合MessageParser，发送aoiMessage
 * 维护当前连接，发送注册与心跳
 */
public class AoiGwConnection extends AoiConnectionBase {

	/**
	 * Set to the same context that super stores in the inherited field.
	 */
	private Context context;

	private AlarmHelper alarmHelper;

	/**
	 * Cuts the raw stream into whole encrypted frames; a new one is made in each onReady, and it
	 * is null before the first connect.
	 */
	DecodingBufferedMessageParser decoder = null;

	/**
	 * Hex string read once, in the constructor; every frame converts it to bytes, so a passkey
	 * saved later is not seen by this instance.
	 */
	private String passkey = null;

	/**
	 * Set by every constructor call, so getInstance returns the most recently built connection, or
	 * null if none has been built.
	 */
	private static AoiGwConnection instance;

	public AoiGwConnection(ConnectionListener listener, Context context) {
		super(listener, context);
		Log.init(context, true);
		this.context = context;
		passkey = AoiPushSetting.readAoiGwPasskey(context);
		// messageHandler is set here, before any connect, because onDataReceived uses it; the
		// BackoffPolicy made by super is replaced with a new one.
		messageHandler = new LongIpPushMessageProcessor(this);
		instance = this;
		this.retryPolicy = new BackoffPolicy();
		alarmHelper = AlarmHelper.getInstance(this.context);
	}

	public static AoiGwConnection getInstance() {
		return instance;
	}

	@Override
	public boolean connect(String ip, int port) {
		return openConnection(ip, port, false);
	}

	@Override
	protected void registerThread() {
		ThreadWatchDog.registerThread(Thread.currentThread(), ThreadKind.EAoiGwConnection);
	}

	@Override
	protected void onReady() {
		// Runs inside onSocketConnected with stateLock held; the decoder must exist before the
		// gateway answers the REG.
		decoder = new DecodingBufferedMessageParser();
		state = ConnectionState.EConnected;
		sendRegister();
	}

	@Override
	protected void onDataReceived(byte[] buf, int len) {
		// There are two parsing layers. decoder yields whole frames and decrypts each one with the
		// passkey bytes, and a frame that decrypts to null is skipped. The plain bytes then feed
		// the base parser, which yields AOI messages. Replies go through send, so they are encoded
		// as well.
		synchronized (stateLock) {
			byte[] temBuf = new byte[len];
			System.arraycopy(buf, 0, temBuf, 0, len);
			decoder.appendBytes(temBuf);
			try {
				byte[] result;
				while ((result = decoder.getMessage()) != null) {
					byte[] decode = decoder.decoding(result, ByteUtil.hexstrTobytes(passkey));
					if (decode != null) {
						Log.showTestInfo("AoiGwConnection", Thread.currentThread().toString());
						Log.showTestInfo("AoiGwConnection", "socket Received Data is:\n" + new String(decode));
						parser.appendBytes(decode);
						Log.showTestInfo("AoiGwConnection", "mMessageParser = " + parser);
						IAoiMessage aoiMsg;
						while ((aoiMsg = parser.getMessage()) != null) {
							Log.showTestInfo("AoiGwConnection", "Process received message");
							IAoiMessage response = messageHandler.process(aoiMsg);
							if (response != null) {
								send(response);
							}
							// Every message except BYE re-arms the heartbeat alarm, so the next
							// heartbeat is timed from the latest message; if arming throws, the
							// alarm is cancelled instead.
							if (aoiMsg.getType() != AoiMethod.BYE) {
								try {
									registerHeartbeat(context.getPackageName());
								} catch (Exception e) {
									unregisterHeartbeat();
								}
							}
						}
					}
				}
			} catch (AOIProtocolException e) {
				Log.e("AoiGwConnection", "socket Received Data-->AOIProtocolException:" + e.getMessage() + ",detail:" + e);
				onSocketError(16, e.getMessage());
			} catch (AOIException e) {
				Log.e("AoiGwConnection", "socket Received Data-->AOIException:" + e.getMessage() + ",detail:" + e);
				onSocketError(17, e.getMessage());
			} catch (Exception e) {
				Log.e("AoiGwConnection", "socket Received Data-->Exception:" + e.getMessage() + ",detail:" + e);
				onSocketError(18, e.getMessage());
			}
		}
	}

	@Override
	protected void onDisconnectCleanup() {
		Log.showTestInfo("AoiGwConnection", "====doDisconnectCleanup in");
		unregisterHeartbeat();
		unregisterRegTimeout();
		unregisterHeartTimeout();
	}

	public void checkHeartbeat() {
		long interval = System.currentTimeMillis() - AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context);
		// Sends only when more than 590000 ms have passed since the stored heartbeat time: 600000
		// ms elapsed sends, 300000 ms only logs.
		if (interval > 590000L) {
			sendHeartbeat();
		} else {
			Log.showTestInfo("AoiGwConnection", "Warn###====send no heart the interval time :" + interval);
		}
	}

	public void sendHeartbeat() {
		// The heart timeout alarm is registered before the ACT goes out.
		registerHeartTimeout();
		// The ACT is sent from a new thread, so this method returns without waiting for stateLock
		// or the write. The "heart" task replaces any earlier one, and it is stored only when send
		// did not throw.
		Thread heartbeatSender = new Thread() {
			@Override
			public void run() {
				ACT msg = new ACT();
				msg.setMSEQ(BaseFactory.getM_SEQ());
				Log.showTestInfo("AoiGwConnection", "===sendHeart");
				try {
					send(msg);
					AoeTask hbt = new AoeTask();
					hbt.setType("heart");
					hbt.setDeadline(AoeUtil.getTimestampPlus30Seconds());
					AoeDbHelper.getInstance(context).deleteByType("heart");
					AoeDbHelper.getInstance(context).insertTask(hbt);
				} catch (AOIException e) {
					Log.showTestInfo("AoiGwConnection", "===sendHeart errr:" + e.getMessage() + ",detile:" + e.toString());
					onSocketError(17, "Write-->AOIException:" + e.getMessage());
				}
			}
		};
		heartbeatSender.start();
	}

	public void send(IAoiMessage message) throws AOIException {
		synchronized (stateLock) {
			// Throws AOIException only when not EConnected. Errors while encoding or writing are
			// caught here and become onSocketError with reason 19, so callers see no exception for
			// them. stateLock is held through the whole write.
			if (state != ConnectionState.EConnected) {
				throw new AOIException(StatusCode._418);
			} else {
				try {
					writeRequest(message);
				} catch (Exception e) {
					e.printStackTrace();
					Log.showTestInfo("AoiGwConnection", "writemess Error:" + e.getMessage() + " === " + e);
					onSocketError(19, "Write-->Exception:" + e.getMessage());
				}
			}
		}
	}

	private void writeRequest(IAoiMessage message) throws AOIMessageException, AOIProtocolException {
		// The Wi-Fi lock is taken only while Wi-Fi is connected; the wake lock is taken every
		// time. Both are released after a successful write, and after a failed one before it is
		// rethrown.
		if (WifiUtil.isWifiConnected(context)) {
			WifiUtil.acquireWifiLock(context, this);
		}
		DeviceUtil.acquireWakeLock(context, this);

		Log.showTestInfo("AoiGwConnection", "writeForReq data is :\n" + message.toBytesString());
		byte[] data = message.toBytes();

		// The coding key is the LID, read with the same service-config flag that sendRegister uses
		// for the REG's ID.
		String key = AoiPushSetting.readLidFace(context, AoeUtil.checkAoeServiceConfig(context), null);

		byte[] cdata = CodingBufferedMessageParser.coding(data, ByteUtil.hexstrTobytes(passkey), key);

		try {
			writeBytes(cdata, -1);
		} catch (Exception e) {
			Log.showTestInfo("AoiGwConnection", "writeForReq Err:" + e.getMessage());
			WifiUtil.releaseWifiLock();
			DeviceUtil.releaseWakeLock();
			throw e;
		}
		WifiUtil.releaseWifiLock();
		DeviceUtil.releaseWakeLock();
	}

	private void sendRegister() {
		AoeUtil.syncAllAoeVersions(context);
		REG reg = new REG();
		reg.setMSEQ(BaseFactory.getM_SEQ());
		// When needtofilter is true, the version records are not queried and the accepted list
		// comes from getPrivateAccepted; otherwise it is built from those records.
		boolean needtofilter = AoeUtil.checkAoeServiceConfig(context);
		reg.setID("LID=" + AoiPushSetting.readLidFace(context, needtofilter, null));
		List<AoeVersion> list = null;
		if (!needtofilter)
			list = AoeVersionDao.getInstance(context).queryVersions(true);
		boolean isUA = AoeAppStore.getInstance(context).isUaEnabled();
		Log.showTestInfo("AoiGwConnection", "isUA is " + isUA);
		String aoever = "AOIP=1.4.5";
		Log.showTestInfo("AoiGwConnection", "aoever: 1.4.5,VerStr=201905061151," + context.getPackageName());

		DebugUtil.dump(context, null);

		PhoneInfoDao phoneInfoDao = PhoneInfoDao.getInstance(context);
		List<PhoneInfo> phoneInfoList = phoneInfoDao.getAllPhoneInfos();

		String openINFO = "";
		for (int i = 0; i < phoneInfoList.size(); i++) {
			PhoneInfo phoneInfo = phoneInfoList.get(i);
			String token = phoneInfo.getToken();
			String openid = phoneInfo.getOpenId();
			Log.showTestInfo("mlog", "phoneInfo openid=" + openid + ", hasToken=" + !TextUtils.isEmpty(token));
			if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(token)) {
				// Only entries with both openid and token count; two of them give "o1|t1;o2|t2;".
				// An empty result leaves the REG without OpenId.
				openINFO += openid + "|" + token + ";";
			}

		}
		Log.showTestInfo("AoiGwConnection", "phoneInfoList =" + phoneInfoList.size());
		if (!TextUtils.isEmpty(openINFO)) {
			reg.setOpenId(openINFO);
			Log.showTestInfo("AoiGwConnection", "reg set phoneInfo");
		}

		// With no stored fusion REG, the device-built UA is used whatever the app store flag says;
		// otherwise the fixed "AOIP=1.4.5" string is sent.
		if (AoiPushSetting.readFusionREG(context) == null) {
			isUA = true;
		}
		Log.showTestInfo("AoiGwConnection", "isUA = " + isUA);
		if (isUA) {
			reg.setUA(UserAgent.getUAfromString(MsgConverter.buildUserAgent(context)));
		} else {
			reg.setUA(UserAgent.getUAfromString(aoever));
		}

		String imsi = SimUtil.getSubscriberId(context);
		// When the SIM check passes, the REG carries the IMSI and UserType.Mobile. If no mobile
		// key is stored, CacheManager is asked to fetch one and this REG goes out without it.
		if (SimUtil.isChinaMobileSim(imsi, context)) {
			reg.setIMSI("IMSI=" + imsi);
			reg.setUserType(UserType.Mobile);
			String mobileKey = AoiPushSetting.getMobileKey(context, imsi);
			if (!TextUtils.isEmpty(mobileKey)) {
				reg.setMobileKey(mobileKey);
			} else {
				// 没有KEY，获取KEY
				CacheManager.getInstance(context).fetchMobileKey();
			}
		} else {
			reg.setUserType(UserType.NoneNumber);
		}

		reg.setAPN(AoeUtil.getActiveNetworkName(context));
		String accepted = AoeUtil.getSecondAppIds(context);
		Log.showTestInfo("AoiGwConnection", "blank:" + accepted);
		if (needtofilter) {
			Log.showTestInfo("AoiGwConnection", "forprivete:" + context.getPackageName());
			accepted = AoeUtil.getPrivateAccepted(context);
		} else {
			for (AoeVersion version : list) {
				Log.showTestInfo("AoiGwConnection", "sendshanke aoeversion is :" + version.toString());
				// Adds each stored appId with a trailing comma unless it is already in the list:
				// "a," plus versions a and b gives "a,b,".
				if (accepted.indexOf(version.getAppId() + ",") == -1) {
					accepted += version.getAppId() + ",";
				} else {
					Log.showTestInfo("AoiGwConnection", "=====110warn wrong appid:" + version);
				}
			}
		}
		reg.setACCEPTED(accepted);
		AoeTask regt = new AoeTask();
		regt.setType("reg");
		regt.setDeadline(AoeUtil.getTimestampPlus30Seconds());
		// The "reg" task is stored before sending. The reg-timeout alarm is armed only when send
		// returns without throwing.
		AoeDbHelper.getInstance(context).deleteByType("reg");
		AoeDbHelper.getInstance(context).insertTask(regt);
		try {
			send(reg);
			// 注册定时监控超时
			registerRegTimeout();
		} catch (AOIException e) {
			onSocketError(17, "Write-->AOIException:" + e.getMessage());
		}
	}

	/**
	 * 维护当前连接，Heartbeat发送前调用
	 */
	public void registerHeartTimeout() {
		alarmHelper.registerHeartTimeout();
	}

	/**
	 * These are thin wrappers over AlarmHelper; onDisconnectCleanup uses the unregister ones to
	 * cancel the heartbeat and both timeouts.
	 */
	public void unregisterHeartTimeout() {
		alarmHelper.unRegisterHeartTimeout();
	}

	public void registerRegTimeout() {
		alarmHelper.registerRegTimeout();
	}

	public void unregisterRegTimeout() {
		alarmHelper.unRegisterRegTimeout();
	}

	public void registerHeartbeat(String packageName) {
		alarmHelper.registerHeartbeat(packageName);
	}

	public void unregisterHeartbeat() {
		alarmHelper.unRegisterHeartbeat();
	}

}
