/*
 * Keeps a push gateway connection alive as a long-running service by driving the shared state
 * machine in AoiStateManager, queuing outgoing registration and post tasks, and relaying replies
 * and stored notifications to client apps through Messengers. onCreate sets up the database and
 * cache, and on API 26 and later puts the service in the foreground. It then launches InitTask,
 * which starts the watchdog, the state machine with its status checker, the broadcast receivers
 * and two queue-timeout checker threads. Start intents, broadcasts handled by EventReceiver and
 * client messages handled by IncomingHandler become either state changes or AoeTask objects.
 * dispatchTask then answers each task from stored data, reports an error code back through
 * ProcessorUtil, or enqueues it on AoiStateManager.sendQueue. Static maps and sets such as
 * messengersByAppId and notifiedAppIds, plus the statusChecker field, are shared across these
 * paths.
 */
package com.cmcc.aoe;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;

import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.cache.CacheManager;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.db.AoiDataMsg;
import com.cmcc.aoe.db.AoiDataMsgDao;
import com.cmcc.aoe.db.OsInfo;
import com.cmcc.aoe.db.PhoneInfo;
import com.cmcc.aoe.db.PhoneInfoDao;
import com.cmcc.aoe.db.ThirdpartyOsDao;
import com.cmcc.aoe.state.AoeState;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.QueuedMessage;
import com.cmcc.aoe.state.SocketState;
import com.cmcc.aoe.message.MsgConverter;
import com.cmcc.aoe.connection.AoiConnectionBase;
import com.cmcc.aoe.connection.AoiGwConnection;
import com.cmcc.aoe.connection.PendingQueueTimeoutChecker;
import com.cmcc.aoe.connection.SendQueueTimeoutChecker;
import com.cmcc.aoe.connection.StatusMachineChecker;
import com.cmcc.aoe.receiver.AoeNetReceiver;
import com.cmcc.aoe.receiver.WakeUpSysReceiver;
import com.cmcc.aoe.sdk.AOEMessageType;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.service.AlarmHelper;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.NotificationUtil;
import com.cmcc.aoe.util.ProcessorUtil;
import com.cmcc.aoe.util.SharedPreferencesUtils;
import com.cmcc.aoe.watchdog.ThreadWatchDog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements ThreadWatchDog.ServiceCallbacks so the watchdog started in InitTask can call back
 * into the service. Of the three callbacks, only onStateCheckFailed changes any state; the other
 * two only log.
 */
public class AoeService extends Service implements ThreadWatchDog.ServiceCallbacks
{
	/**
	 * Codes for the main-thread handler below. They must stay distinct because handleMessage
	 * switches on them and removeMessages(MSG_NETWORK_CHANGE) matches queued messages by code.
	 */
	final private int MSG_NETWORK_CHANGE = 0;
	final private int MSG_POST_TP = 1;
	final private int MSG_WAKEUP = 2;
	final private int MSG_SCREEN_SYNC = 3;
	/**
	 * When either flag is true, dispatchTask skips handlePostFailure, so a post is queued even
	 * without stored gateway info or passkey. Nothing in this class sets them.
	 */
	public static boolean sendPaused = false;
	public static boolean regPaused = false;

	// Android classes
	public Time currentTime = new Time();

	/**
	 * Daily slots for BusinessScheduler, picked once in onCreate. pmHour is 22 or 23, amHour is 11
	 * or 12 and randomMinute is 0 to 59. With pmHour 23, amHour 11 and randomMinute 7, the
	 * scheduled task runs at 11:07 and 23:07.
	 */
	public static int pmHour;
	public static int amHour;
	public static int randomMinute;
	/**
	 * Set true by registerReceivers. The first CONNECTIVITY_ACTION start after that is handled at
	 * once and clears the flag; later ones are delayed by 10 s.
	 */
	private boolean networkChangePending;
	/**
	 * Recomputed on every onStartCommand from the intent action. It is read and then cleared by
	 * syncOnUserPresent.
	 */
	private boolean userPresent;
	/**
	 * Time of the last reset that isIntervalElapsed allowed. It starts at 0, so the first check in
	 * checkNetworkState always passes.
	 */
	private long lastSyncTime;
	// Other globals
	private static MsgConverter payloadBuilder = new MsgConverter();
	/**
	 * Reply Messengers of client apps, keyed by AoeUtil.buildAppKey(bundle). IncomingHandler fills
	 * it, and dispatchTask looks entries up by version key or by plain app id.
	 */
	public static final HashMap<String, Messenger> messengersByAppId = new HashMap<String, Messenger>();
	/**
	 * Built during construction on the service's main thread, so this handler runs the MSG_* codes
	 * there, one at a time.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_CHANGE:
				handleNetworkChange();
				break;
			case MSG_POST_TP:
				// Third-party info is posted only when AoeUtil.getRomName returns a non-empty
				// name; otherwise the message is dropped.
				if (!TextUtils.isEmpty(AoeUtil.getRomName())) {
					postThirdpartyInfo();
				}
				break;
			case MSG_WAKEUP:
				Bundle bundle = msg.getData();
				// The app id comes from the extras copied off the wakeup intent in onStartCommand.
				// It is stored under the same string as that intent's action.
				String appId = bundle.getString("com.synolor.aoe.prod.wakeupsys");
				// notify remind
				handleNotifyRemind(appId);
				break;
			case MSG_SCREEN_SYNC:
				startPushActivity();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * App ids that already got a reminder notification. handleNotifyRemind adds to it and
	 * reportHeartbeatReply removes from it, so an app is reminded at most once until its stored
	 * notifications are delivered.
	 */
	public static HashSet<String> notifiedAppIds = new HashSet<String>();

	/**
	 * The only receiver kept in a field. onDestroy unregisters it through unregisterEventReceiver.
	 */
	EventReceiver eventReceiver = new EventReceiver();
	private Context context;
	/**
	 * Static counter that gives each enqueued task its sequence and request id. It starts at 0 in
	 * each new process, so the first task queued gets "1".
	 */
	private static int sendCounter = 0;
	private SendQueueTimeoutChecker sendQueueChecker;
	private PendingQueueTimeoutChecker pendingQueueChecker;

	private StatusMachineChecker statusChecker;
	/**
	 * Guard for postThirdpartyInfo. It is cleared while a post runs and set back on the throttled
	 * early return or in the finally block.
	 */
	private boolean postingTp = true;
	/**
	 * App ids whose OS info postOsInfo has already dispatched in this process. Later calls for
	 * them are skipped unless the OsInfo flag is -1.
	 */
	private ArrayList<String> postedAppIds = new ArrayList<String>();



	/**
	 * Each start first lets onStart queue a package reg or uninstall task, then may stop early
	 * when the manifest network state is "n" and readAoiInit returns 0. In that case it returns
	 * START_NOT_STICKY so the system does not restart the service. Otherwise the action picks one
	 * of the branches below, and the connection channel is checked at the end.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("AoeService", "onStartCommand pid:" + Process.myPid());
		// A sticky restart delivers a null intent. An empty intent stands in so the getAction
		// calls below cannot throw.
		if (null == intent) {
			Log.showTestInfo("AoeService", " intent errr");
			intent = new Intent();
		}
		onStart(intent, startId);
		String aoe_network_state = AoeUtil.getAoeNetworkState(this);
		if("n".equals(aoe_network_state)) {
			if (AoiPushSetting.readAoiInit(this) == 0) {
				Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state is disabled...");
				Log.showTestInfo("AoeService", "======Warn### config==="+aoe_network_state);
				return START_NOT_STICKY;
			}
		}
		String act = intent.getAction();
		Log.showTestInfo("AoeService", "onstart===act:" + act);
		// Handle network change
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(act)) {
			// The first connectivity start after registration runs handleNetworkChange right away.
			// Later ones drop any queued change and wait 10 s, so a burst of broadcasts ends in
			// one run 10 s after the last of them.
			if (networkChangePending) {
				networkChangePending = false;
				Message msg2 = createMessage(MSG_NETWORK_CHANGE);
				handler.sendMessageDelayed(msg2, 0);
			} else {
				Log.showTestInfo("AoeService", "Network State Network change, Processing...");
				handler.removeMessages(MSG_NETWORK_CHANGE);
				Message msg2 = createMessage(MSG_NETWORK_CHANGE);
				handler.sendMessageDelayed(msg2, 10000);
			}
		} else if ("com.synolor.aoe.package.connect".equals(act) || "com.synolor.aoe.user.present.connect".equals(act)) {
			// If the gateway data connection is already open, nothing is reset and control falls
			// through to the channel check. Otherwise the state machine restarts from
			// NETWORK_AVAILABLE unless a registration is under way, and the method returns without
			// the channel check.
			final AoeState bstate = AoiStateManager.stateMachine.getState();
			// local status ok
			if (bstate.getServiceState() == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {
				// aoesdk is normal,do nothing
			} else {
				resetUnlessRegistering();
				return START_STICKY;
			}
		} else if ("com.synolor.aoe.prod.wakeupsys".equals(act)) {
			// the heartbeat alarm also reminds of messages kept for apps that could not be reached
			Message wakeup = createMessage(MSG_WAKEUP);
			// Handled on the main handler, where handleNotifyRemind runs with the app id carried
			// in these extras.
			wakeup.setData(intent.getExtras());
			handler.sendMessage(wakeup);
		}
		Log.showTestInfo("AoeService", null == intent.getAction()?"":intent.getAction());
		// Must be set before checkConnectionChannel, because that call can reach
		// syncOnUserPresent, which reads the flag.
		userPresent = isUserPresentAction(intent);
		checkConnectionChannel();
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		Log.init(context, true);
		Log.d("AoeService", "AoeService OnCreate enter " + this.getPackageName()
				+ " ,pid=" + Process.myPid());

		Random r = new Random();
		// nextInt(2) returns 0 or 1, which gives two possible hours for each slot. nextInt(60)
		// gives minutes 0 to 59.
		pmHour = 22 + r.nextInt(2);
		amHour = 11 + r.nextInt(2);
		randomMinute = r.nextInt(60);
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			Notification.Builder builder = NotificationUtil
					.createServiceNotificationBuilder(context);
			// The notification id comes from preferences, so repeated starts reuse the same
			// foreground notification id.
			int foregroundId = AoiPushSetting.PstSharedPreferences
					.getForegroundId(context);
			Log.showTestInfo("AoeService", "foregroundId " + foregroundId);
			startForeground(foregroundId, builder.build());
		}
		
		// The database helper is initialised on the calling thread before InitTask is executed, so
		// the background start-up and the receivers it registers come after this call returns.
		AoeDbHelper.getInstance(context).init();
		AoeService.InitTask initTask = new AoeService.InitTask();
		initTask.execute();

		boolean isOpenSwitch = AoiPushSetting.PstSharedPreferences.readDebugSwitch(getApplicationContext());
		Log.mustPrint("AoeService", "onCreate ,defaultDebugConfig:" + Log.isDebugOpen()
				+ ",curDebugStatus:" + isOpenSwitch
				+ ",sdkVersion = " + Build.VERSION.SDK_INT);
		// Logging then follows the persisted debug switch, not the default printed just above.
		Log.setDebug(isOpenSwitch);
		Log.d("AoeService", "OnCreate,,debug:" + Log.isDebugOpen());
		CacheManager.getInstance(context).init();
		String pid = ",pid:" + Process.myPid();
		Log.mustPrint("AoeService", "AoeService OnCreate end, " + pid + ",cur:"
				+ this.getPackageName()+",1.4.5");
	}





	/**
	 * Background start-up for the service. Only doInBackground does work; the other overrides only
	 * call super.
	 */
	class InitTask extends AsyncTask<String, String, String> {
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// The order matters. The state machine and statusChecker exist before the receivers
			// are registered, so broadcasts that arrive can use them. The checker threads start
			// last, once the queues' consumer is in place.
			ThreadWatchDog.start(AoeService.this);
			startStateMachine();
			Log.showTestInfo("AoeService", "AoeInit in");
			// Initialise input receivers
			registerReceivers();

			// Initialise and start worker threads
			sendQueueChecker = new SendQueueTimeoutChecker(AoeService.this);
			sendQueueChecker.start();
			pendingQueueChecker = new PendingQueueTimeoutChecker(AoeService.this);
			pendingQueueChecker.start();
			return null;
		}
	}

	/**
	 * Registers four receivers. Only eventReceiver is held in a field; the others are created here
	 * and passed straight to registerReceiver.
	 */
	private void registerReceivers() {
		// Network status changes
		networkChangePending = true;
		// Filter for eventReceiver: SMS reconnection, sleep-ended and timeout actions, the stop
		// request, registration success, send-message timeout and the per-minute time tick.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.synolor.aoe.sms.reconnection");
		intentFilter.addAction("com.synolor.aoe.nocard.sleep.closed");
		intentFilter.addAction("com.synolor.aoe.prod.wakeupsys.timeout");
		intentFilter.addAction("com.synolor.aoe.prod.wakeupsys.allregtimeout");
		intentFilter.addAction("com.synolor.aoe.dns.sleep");
		intentFilter.addAction("com.synolor.aoe.pass.sleep");
		intentFilter.addAction("com.synolor.aoe.sendMessage");
		intentFilter
				.addAction("com.aoe.action.TO_STOP_AOESERVICE");
		intentFilter
				.addAction("com.aoe.action.REG_SUCCESS");
		intentFilter
				.addAction("com.synolor.aoe.prod.send.msg.timeout");
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(eventReceiver, intentFilter);

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.synolor.aoe.prod.wakeupsys");
		intentFilter2.addAction("com.synolor.aoe.nocard.sleep");
		WakeUpSysReceiver wakeupSysReceiver = new WakeUpSysReceiver();
		this.registerReceiver(wakeupSysReceiver, intentFilter2);
		
		IntentFilter intentFilter3 = new IntentFilter();
		intentFilter3.addAction("com.cmcc.aoe.business.report");
		BusinessReceiver businessReceiver = new BusinessReceiver();
		this.registerReceiver(businessReceiver, intentFilter3);

		//register the Network change on N and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Registered from code because on Android N and later CONNECTIVITY_ACTION is not
			// delivered to receivers declared in the manifest.
			IntentFilter intentFilter4 = new IntentFilter();
			intentFilter4.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			AoeNetReceiver receiver = new AoeNetReceiver();
			this.registerReceiver(receiver, intentFilter4);
		}

	}

	private void unregisterEventReceiver() {
		if (eventReceiver != null) {
			this.unregisterReceiver(eventReceiver);
		}
	}

	/**
	 * Takes a Message from the global pool with no target. The handler's send methods attach the
	 * target when it is posted.
	 */
	private Message createMessage(int msgtype) {
		return Message.obtain(null, msgtype);
	}

	/**
	 * Each action check is a separate if, so a broadcast runs the branch for its own action. The
	 * same "n" and readAoiInit gate as in onStartCommand applies first.
	 */
	class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String aoe_network_state = AoeUtil.getAoeNetworkState(ctx);
			if ("n".equals(aoe_network_state)) {
				if (AoiPushSetting.readAoiInit(ctx) == 0) {
					Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state config==="
							+ AoeUtil.getAoeNetworkState(ctx));
					Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state is disabled...");
					return;
				}
			}
			AoeState bstate = null;
			String act = intent.getAction();
			if ("com.synolor.aoe.sms.reconnection".equals(act)) {
				Log.showTestInfo("AoeService", "Receive SMS reconnection action");
				// A wakeup type of 1 also opens the push activity. Then the state decides the
				// rest: an open data connection triggers a message sync, a running registration is
				// left alone, and any other state is set to NETWORK_AVAILABLE or
				// NETWORK_NOT_AVAILABLE from current connectivity.
				int wakeupType = intent.getIntExtra("key_wakeup_type", -1);
				if (wakeupType == 1) {
					AoeUtil.startAoePushActivityWithEvent(context,
							context.getPackageName(),
							2,"sms keepalive");
				}

				bstate = AoiStateManager.stateMachine.getState();
				if (bstate.getServiceState() == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {

					Log.showTestInfo(
							"SMSWakeupReceiver",
							"prepare to write wakeup time to report...");

					Log.showTestInfo("AoeService",
							"===DATA_SMS_RECEIVED---==isopen");

					AoiSDK.syncMessage(context);
				} else {
					if (bstate.getServiceState() == AoiDnsEvent.AOI_GW_REGING) {
						Log.showTestInfo("AoeService",
								"datasms receive ,bstate:" + bstate.getServiceState());
					} else {
						if (NetworkUtil.isNetworkAvailable(context)) {
							Log.showTestInfo("AoeService",
									"Receive SMS reconnection,network is available");
							AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
						} else {
							Log.showTestInfo(
									"AoeService",
									"Receive SMS reconnection,network is unavailable");
							AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
						}
					}
				}

			}

			// Heartbeat timeout. A package mismatch is only logged. If a stored task exists for
			// the app id, the gateway connection is closed and the task deleted before the state
			// becomes AOI_GW_REG_TIMEOUT.
			if ("com.synolor.aoe.prod.wakeupsys.timeout".equals(act)) {
				Log.showTestInfo("AoeService", "Receive the heartbeat timeout");
				String appId = intent
						.getStringExtra("com.synolor.aoe.prod.wakeupsys.timeout");
				String targetPackage = intent
						.getStringExtra("com.synolor.aoe.bundlekey.packname");
				if (!AoeService.this.getPackageName().equals(targetPackage)) {
					Log.showTestInfo("AoeService", "warn errorpack:"
							+ targetPackage);
				}
				if (AoeDbHelper.getInstance(context).findTaskByType(appId) != null) {
					AoiGwConnection.getInstance().close();
					AoeDbHelper.getInstance(context).deleteByType(appId);
					AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
				} else {
					AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
				}
			}

			// The end of any of the three sleeps restarts from NETWORK_AVAILABLE without checking
			// the current state, unlike resetUnlessRegistering.
			if ("com.synolor.aoe.dns.sleep".equals(act)
					|| "com.synolor.aoe.pass.sleep".equals(act)
					|| "com.synolor.aoe.nocard.sleep.closed".equals(act)) {
				Log.showTestInfo("AoeService", "Receive sleep close action");
				String targetPack = intent
						.getStringExtra("com.synolor.aoe.bundlekey.packname");
				if (!AoeService.this.getPackageName().equals(targetPack)) {
					Log.showTestInfo("AoeService", "warn sleep pack errr:"
							+ targetPack);
				}
				AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
			}

			// The timeout state is set only when a stored task existed for the app id and the data
			// connection is not open. An open connection is left untouched.
			if ("com.synolor.aoe.prod.wakeupsys.allregtimeout"
					.equals(act)) {
				Log.showTestInfo("AoeService", "Receive All Reg timeout");
				String appid = intent
						.getStringExtra("com.synolor.aoe.prod.wakeupsys.allregtimeout");
				String targetPackage = intent
						.getStringExtra("com.synolor.aoe.bundlekey.packname");
				if (!AoeService.this.getPackageName().equals(targetPackage)) {
					Log.showTestInfo("AoeService", "warn timeout pack:"
							+ targetPackage);
				}
				if (AoeDbHelper.getInstance(context).findTaskByType(appid) != null) {
					AoeDbHelper.getInstance(context).deleteByType(appid);
					bstate = AoiStateManager.stateMachine.getState();
					if (bstate.getServiceState() != AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {
						AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
					}
				}
			}

			// ACTION_TIME_TICK arrives once a minute, so the slot check matches once per matching
			// hour. For example, at 22:41 with pmHour 22 and randomMinute 41 the scheduled task
			// runs.
			if (Intent.ACTION_TIME_TICK.equals(act)) {
				currentTime.setToNow();
				int hour = currentTime.hour;
				int minute = currentTime.minute;
				if ((hour == pmHour || hour == amHour)
						&& minute == randomMinute) {
					BusinessScheduler.runScheduledTask();
				}
			}
			// The stop is honoured only when the extra names this package. onDestroy then kills
			// the process.
			if ("com.aoe.action.TO_STOP_AOESERVICE".equals(act)) {
				String targetPackage = intent
						.getStringExtra("aoe_close_target_package");
				if (AoeService.this.getPackageName().equals(targetPackage)) {
					Log.showTestInfo("AoeService", "stopself:"
							+ AoeService.this.getPackageName());
					AoeService.this.stopSelf();
				} else {
					Log.showTestInfo("AoeService", "#Error# stop:"
							+ targetPackage);
				}
			}

			// post tp info right after a successful registration
			if ("com.aoe.action.REG_SUCCESS".equals(act)) {
				// Posted to the handler so postThirdpartyInfo runs on the main thread rather than
				// inside this receiver.
				Message msg2 = createMessage(MSG_POST_TP);
				handler.sendMessageDelayed(msg2, 0);
			}

			// handle send msg timeout
			if ("com.synolor.aoe.prod.send.msg.timeout".equals(act)) {
				// Explicit broadcast to the KeepaliveReceiver component in this package, with an
				// action prefixed by the package name.
				Intent intent2 = new Intent(
						ctx.getPackageName()
								+ ".ACTION_KEEPALIVE_C");
				intent2.setComponent(new ComponentName(ctx.getPackageName(),
						"com.cmcc.aoe.receiver.KeepaliveReceiver"));
				ctx.sendBroadcast(intent2);
			}
		}

	}

	/**
	 * Runs on the main handler for MSG_SCREEN_SYNC.
	 */
	private void startPushActivity() {
		AoeUtil.startAoePushActivity(context, context.getPackageName(), -1);
	}

	/**
	 * Needs the layout "aoe_comm_noti" and drawable "aoe_comm_icon" in the host package.
	 * getIdentifier returns 0 when either is missing, and then nothing is shown. For stored
	 * "notiResp" messages, it finds the app's label and launcher activity and shows a notification
	 * that launches that activity.
	 */
	private synchronized void handleNotifyRemind(String appId) {
		String packName = context.getPackageName();
		int aoe_comm_noti_layout = context.getResources().getIdentifier("aoe_comm_noti", "layout",
				packName);
		int aoe_comm_icon = context.getResources().getIdentifier("aoe_comm_icon", "drawable",
				packName);
		if (!TextUtils.isEmpty(appId) && aoe_comm_noti_layout != 0
				&& aoe_comm_icon != 0) {
			List<AoiDataMsg> msgList = AoiDataMsgDao.getInstance(context)
					.getMsgsByAppId(appId);
			if (msgList.size() > 0) {
				AoeAppStore store = AoeAppStore
						.getInstance(context);
				PackageManager pm = this.context.getPackageManager();
				AoeApp app;
				String appName;
				for (AoiDataMsg msg : msgList) {
					appName = "";
					if ("notiResp".equals((msg.getType()))) {
						// This returns from the whole method, so later messages in msgList are not
						// looked at once an already-reminded app id is met.
						if (notifiedAppIds.contains(msg.getAppId())) {
							return;
						}
						try {
							app = store.getByAppId(msg.getAppId());
							String pkgName = app.getPkgName();
							PackageInfo pi = pm.getPackageInfo(pkgName, 0);

							if (pi != null) {
								ApplicationInfo info = pi.applicationInfo;
								appName = info.loadLabel(pm).toString();
								// An empty label skips this message without notifying or marking
								// the app id.
								if (TextUtils.isEmpty(appName)) {
									Log.showTestInfo("AoeService",
											"handleNotifyRemind appNmae is null,"
													+ info.loadLabel(pm).toString());
									continue;
								}
							}
							Intent findApp = new Intent(Intent.ACTION_MAIN,
									null);
							findApp.addCategory(Intent.CATEGORY_LAUNCHER);
							findApp.setPackage(pkgName);
							List<ResolveInfo> apps = pm
									.queryIntentActivities(findApp, 0);
							// Only the first launcher activity is used. An empty result makes
							// next() throw NoSuchElementException, which the catch below logs.
							ResolveInfo ri = apps.iterator().next();
							if (ri != null) {
								String packageName = ri.activityInfo.packageName;
								String className = ri.activityInfo.name;
								Intent intent = new Intent("android.intent.action.MAIN");
								intent.addCategory("android.intent.category.LAUNCHER");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setComponent(new ComponentName(packageName,className));
								AoeUtil.showCommNotification(context, intent,
										appName);
								notifiedAppIds.add(msg.getAppId());
							}
						} catch (Exception e) {
							Log.showTestInfo("AoeService",
									"New message to remind error");
						}
					}

				}
			}
		} else {
			Log.showTestInfo("AoeService", "not find resource");
		}
	}

	/**
	 * Runs on the main handler after the debounce in onStartCommand. A live network restarts the
	 * machine unless it is registering or connected; no network forces NETWORK_NOT_AVAILABLE.
	 */
	private void handleNetworkChange() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			resetUnlessRegistering();

			Log.showTestInfo("AoeService", "hand===Network is available!");
		} else {

			Log.showTestInfo("AoeService",
					"hand===Network is not available!");
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
		}
		Log.showTestInfo("AoeService", "Network transformation processing is completed...");
	}

	/**
	 * only send one per min
	 */
	public synchronized void postThirdpartyInfo() {
		if (!postingTp) {
			return;
		}
		postingTp = false;
		long lastPointTime = (Long) SharedPreferencesUtils.getParam(
				context, SharedPreferencesUtils.SP_POST_DATE_TIME, 0L);
		if (lastPointTime > 0
				&& System.currentTimeMillis() - lastPointTime < 60000L) {
			Log.showTestInfo("AoeService",
					"don't PostTP " + (System.currentTimeMillis() - lastPointTime));
			postingTp = true;
			return;
		} else {
			lastPointTime = System.currentTimeMillis();
			SharedPreferencesUtils.setParam(context,
					SharedPreferencesUtils.SP_POST_DATE_TIME, lastPointTime);
		}
		try {

			// When checkAoeServiceConfig is true, only the app id from the manifest is posted.
			// Otherwise every stored app is posted.
			boolean isSingle = AoeUtil.checkAoeServiceConfig(context);

			// single mode
			if (isSingle) {
				String appid = AoeUtil.getAppIdFromManifest(context);
				AoeApp app = AoeAppStore.getInstance(context).getByAppId(appid);
				if (null != app) {
					ThirdpartyOsDao tpdao = ThirdpartyOsDao.getInstance(context);
					String privateAppid = app.getAppId();
					String token = app.getToken();

					Log.showTestInfo("AoeService", "post TP ,private appid="
							+ privateAppid);
					// The third-party row gets the app's current token before getOsByAppid reads
					// it back for posting.
					tpdao.updateToken(privateAppid, token);
					AoeService.this
							.postOsInfo(tpdao.getOsByAppid(privateAppid));
				}
			} else {
				// multi mode
				List<AoeApp> alist = AoeAppStore.getInstance(context).getAllApps();

				ThirdpartyOsDao tpdao = ThirdpartyOsDao.getInstance(context);
				Log.showTestInfo("AoeService", "post TP , applist size =" + alist.size());
				if (alist.size() >= 1) {
					for (AoeApp app : alist) {
						if (app == null) {
							continue;
						}
						String privateAppid = app.getAppId();
						String token = app.getToken();

						Log.showTestInfo("AoeService", "appid=" + privateAppid);
						tpdao.updateToken(privateAppid, token);
						AoeService.this.postOsInfo(tpdao.getOsByAppid(privateAppid));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.showTestInfo("AoeService", "PostTP Exception=" + e);
		} finally {
			postingTp = true;
		}

	}

	/**
	 * Builds a "post" task from MsgConverter.buildThirdpartyInfo with a deadline 30 s ahead and
	 * hands it to dispatchTask. A null OsInfo, an empty OS name or an empty app id posts nothing,
	 * and any exception is logged and swallowed.
	 */
	public synchronized void postOsInfo(OsInfo os) {
		try {
			if (os == null) {
				return;
			}
			String privateAppid = os.getAppId();
			String osinfo = os.getOsName();
			if (os == null || TextUtils.isEmpty(osinfo)
					|| TextUtils.isEmpty(privateAppid)) {
				Log.showTestInfo("AoeService", "postTP ERROR");
			} else {
				// A flag of -1 forces a post even for an app id already in postedAppIds. Any other
				// flag allows only one post per app id per process.
				if (-1 == os.getFlag() || !postedAppIds.contains(privateAppid)) {
					String msgType = "post";
					String payload = MsgConverter.buildThirdpartyInfo(os);
					AoeTask task = new AoeTask();
					task.setAppId(os.getAppId());// using public aoe appid
					task.setType(msgType);
					task.setData(payload.getBytes());
					task.setDeadline(AoeUtil.getTimestampPlus30Seconds());
					dispatchTask(task);
					Log.showTestInfo("AoeService", "post os cont=" + payload);
					postedAppIds.add(privateAppid);
				} else {
					Log.showTestInfo("AoeService", "Don't post , os flag=" + os.getFlag());
				}
			}

		} catch (Exception e) {
			Log.showTestInfo("AoeService", "postTP ERROR " + e);
			return;
		}
	}

	/**
	 * Called from onStartCommand. An intent without "flag" does nothing. "packageAdd" queues a
	 * "reg" task, and any other non-null flag queues "uninstallApp" for the given app id and
	 * package.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("AoeService", "==onstartM enter====");
		if (null == intent) {
			Log.showTestInfo("AoeService", "==onstart enter====");
			return;
		}

		String flag = intent.getStringExtra("flag");
		if (null == flag) {
			Log.showTestInfo("AoeService", "==onstart flag null====");
			return;
		}
		String msgType = "packageAdd".equals(flag) ? "reg"
				: "uninstallApp";
		String appid = intent.getStringExtra("appId");
		String packageName = intent.getStringExtra("packageName");
		String deadline = AoeUtil.getTimestampPlus30Seconds();
		AoeTask task = new AoeTask();
		task.setAppId(appid);
		task.setType(msgType);
		task.setPackageName(packageName);
		task.setDeadline(deadline);
		dispatchTask(task);
		Log.d("AoeService", "on start package task is:" + task.toString());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients talk to IncomingHandler through this Messenger and get replies on the
		// Messenger they put in replyTo.
		return serviceMessenger.getBinder();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.showTestInfo("AoeService", "AoeServic onUnbind in:"
				+ this.getPackageName());
		return super.onUnbind(intent);
	}

	/**
	 * Stops the checker and worker threads, unregisters eventReceiver, then kills its own process.
	 * Static state such as messengersByAppId, notifiedAppIds and sendCounter therefore starts
	 * fresh on the next launch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.showTestInfo("AoeService", "AoeService onDestory in:"
				+ this.getPackageName());
		try {
			stopAll();
			unregisterEventReceiver();
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			Log.showTestInfo("AoeService", "ondes errr:" + e.getMessage());
		}
		Log.showTestInfo("AoeService", "AoeService onDestory!");
	}

	// //////////////////////处理远端通信//////////////////////////////
	public Messenger serviceMessenger = new Messenger(new IncomingHandler());
	/**
	 * App ids whose phone info was already inserted in this process. Later PHONE_INFO events for
	 * them are ignored.
	 */
	private Map<String, String> savedOpenIds = new HashMap<String, String>();
	/**
	 * App ids whose third-party info a TP_PUSH event already posted. Later events still update the
	 * table but do not post again.
	 */
	private Map<String, String> tpAppIds = new HashMap<String, String>();

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.i("AoeService", "IncomingHandler msg.what:" + msg.what);
			Log.d("AoeService",
					"hand101:" + msg.what + ",cur" + AoeService.this.getPackageName());
			Bundle bundle = null;
			switch (msg.what) {
			// Re-registration overwrites the stored reply Messenger and dispatches a fresh "reg"
			// task with a 30 s deadline.
			case AOEMessageType.AOE_MESSAGE_APP_REREG:

				bundle = msg.getData();
				Log.showTestInfo("AoeService",
						"appreg:" + bundle.getString("appid"));
				messengersByAppId.put(
						AoeUtil.buildAppKey(bundle),
						msg.replyTo);
				AoeTask regTask = new AoeTask();
				regTask.setAppId(bundle.getString("appid"));
				regTask.setType("reg");
				regTask.setPackageName(bundle.getString("packageName"));
				regTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());
				dispatchTask(regTask);
				break;

			// Unregistration is only logged; no task is queued and the Messenger stays stored.
			case AOEMessageType.AOE_MESSAGE_UNREG:

				Log.showTestInfo("AoeService", "_UNREG100");
				break;

			// A post overwrites the reply Messenger and queues a "post" task that carries the
			// client's postData bytes.
			case AOEMessageType.AOE_MESSAGE_POST:
				bundle = msg.getData();
				Log.showTestInfo("AoeService",
						"post100" + bundle.getString("appid"));
				messengersByAppId.put(
						AoeUtil.buildAppKey(bundle),
						msg.replyTo);
				AoeTask sendTask = new AoeTask();
				sendTask.setAppId(bundle.getString("appid"));
				sendTask.setType("post");
				sendTask.setData(bundle.getByteArray("postData"));
				sendTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());
				dispatchTask(sendTask);
				break;

			// Keeps the first Messenger stored for this key. Later REG messages for the same key
			// are ignored.
			case AOEMessageType.AOE_MESSAGE_REG:
				bundle = msg.getData();
				Log.showTestInfo("AoeService",
						"Mclients put appid is " + bundle.getString("appid"));
				if (!messengersByAppId.containsKey(AoeUtil
						.buildAppKey(bundle))) {
					messengersByAppId.put(
							AoeUtil.buildAppKey(bundle),
							msg.replyTo);
				} else {
					Log.showTestInfo("AoeService", "Mclients put ignore is ");
				}
				break;

			// Every event sub-type gets an AOE_MESSAGE_EVENT_RSP that echoes arg1 to msg.replyTo.
			// Only the state and find-token sub-types attach reply data.
			case AOEMessageType.AOE_MESSAGE_EVENT:
				bundle = msg.getData();
				Log.showTestInfo("AoeService", "handle messageevent===="
						+ bundle.getString("appid"));
				messengersByAppId.put(
						AoeUtil.buildAppKey(bundle),
						msg.replyTo);
				Messenger messenger = msg.replyTo;
				Message msgRep = Message.obtain(null, AOEMessageType.AOE_MESSAGE_EVENT_RSP, msg.arg1, 0);
				Bundle replyBundle = new Bundle();
				replyBundle.putString("appid", bundle.getString("appid"));
				if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_STATE) {
					final AoiDnsEvent state = AoiStateManager.stateMachine
							.getState().getServiceState();
					// The reply carries the numeric code from AoeState.stateToCode, not the enum
					// itself.
					int code = AoeState.stateToCode(state);
					replyBundle.putInt("state", code);
					Log.showTestInfo("AoeService", "Query state is:"
							+ state);
					msgRep.setData(replyBundle);
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_TICK) {
					Log.showTestInfo("AoeService",
							"===== tick,statuschecker=" + String.valueOf(statusChecker));
					if (statusChecker != null) {
						AoiConnectionBase c = statusChecker.getCurrentTask();
						if (c != null && c instanceof AoiGwConnection) {
							Log.showTestInfo("AoeService", "force send heart Meaage");
							AoiGwConnection hb = (AoiGwConnection) c;
							hb.sendHeartbeat();
						} else {
							// Kick the state machine if we might be idle
							AoiStateManager.stateMachine
									.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
						}
					}
					Log.showTestInfo("AoeService",
							"===== tick,networkstatus=" + NetworkUtil.isNetworkAvailable(context));
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_FIND_MYTOKEN) {
					AoeApp app = AoeAppStore.getInstance(context)
							.getByAppId(bundle.getString("appid"));
					// The token key is added only when the stored app has a non-empty token, so
					// the client must cope with a reply that has no "token".
					if (app != null && !TextUtils.isEmpty(app.getToken())) {
						Log.d("AoeService", "findtok");
						replyBundle.putString("token", app.getToken());
					} else {
						Log.d("AoeService", "findtok null");
					}
					msgRep.setData(replyBundle);
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_FORSDKINNER_CHECK) {
					Log.showTestInfo("AoeService", "aoe check :" + msg.what);
					// Leads to a restart only under the conditions and 180 s limit in
					// checkNetworkState.
					checkNetworkState();
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_TP_PUSH) {
					Log.showTestInfo("AoeService", "handle TP-INFO event");
					String osname = bundle.getString("osname");
					String appId = bundle.getString("appid");
					String tpappid = bundle.getString("tpappid");
					String tpToken = bundle.getString("tptoken");
					int flag = bundle.getInt("flag");
					AoeApp app = AoeAppStore.getInstance(context).getByAppId(appId);
					String token = null;
					if (app != null) {
						token = app.getToken();
					}
					ThirdpartyOsDao tpDao = ThirdpartyOsDao
							.getInstance(context);
					// Each TP_PUSH event writes the row and flag. The token comes from the stored
					// app and is null when the app is unknown.
					tpDao.insert(osname, appId, token, tpappid, null, tpToken);
					tpDao.updateFlag(appId, flag);
					if (!tpAppIds.containsKey(appId)) {
						tpAppIds.put(appId, tpappid);
						OsInfo os = tpDao.getOsByAppid(appId);
						AoeService.this.postOsInfo(os);
					}
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_HEARTBEAT_RSP) {
					String appid = bundle.getString("appid");
					// delete the msg time out
					AlarmHelper.getInstance(context).unRegisterSendMsgTimeout(
							appid);
					reportHeartbeatReply(appid, msg);
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_PHONE_INFO) {
					String appId = bundle.getString("appid");
					String pkgname = bundle.getString("packageName");
					String openId = bundle.getString("openid");
					String token = bundle.getString("token");
					if (!savedOpenIds.containsKey(appId)) {
						PhoneInfoDao phoneInfoDao = PhoneInfoDao.
								getInstance(context);
						PhoneInfo p = new PhoneInfo();
						p.setAppId(appId);
						p.setOpenId(openId);
						p.setPkgName(pkgname);
						p.setToken(token);
						phoneInfoDao.insertPhoneInfo(p);
						Log.showTestInfo("AoeService", "receive phoneInfo = "+p.toString());
						savedOpenIds.put(appId, openId);
					} else {
						Log.showTestInfo("AoeService", "not save phoneInfo");
					}
				} else {
					Log.showTestInfo("AoeService", "aoe has no handle :" + msg.what);
				}
				try {
					messenger.send(msgRep);
				} catch (RemoteException e) {
					Log.e("AoeService", "send errr123:" + e.getMessage());
					e.printStackTrace();
				}

				break;
			default:
				Log.showTestInfo("AoeService", "def1020");
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Reads all stored messages for the app, deletes them all, then sends each "notiResp" one as
	 * AOE_MESSAGE_NOTIFY with errorCode 200. If rows were found but the delete removed none, it
	 * returns without sending. Only a notification whose send throws RemoteException is inserted
	 * again; other message types are gone after the delete.
	 */
	private synchronized void reportHeartbeatReply(String appId, Message msg) {
		AoiDataMsgDao datamsgDao = AoiDataMsgDao
				.getInstance(context);
		List<AoiDataMsg> msgList = datamsgDao.getMsgsByAppId(appId);
		int delRes = datamsgDao.deleteByAppId(appId);
		Log.showTestInfo("AoeService",
				"revicer event heartbeat rsp,msg listsize =" + msgList.size() + " ,delres=" + delRes
						+ " ,appid=" + appId);
		if (msgList.size() > 0 && delRes == 0) {
			return;
		}
		byte[] bodyArray;
		String notifyData;
		if (msgList.size() > 0) {
			for (AoiDataMsg msg1 : msgList) {
				if (("notiResp").equals(msg1.getType())) {
					if (!msg1.getAppId().equals(appId)) {
						continue;
					}
					if (notifiedAppIds.contains(appId)) {
						// Clearing the mark allows handleNotifyRemind to remind again for messages
						// stored later.
						notifiedAppIds.remove(appId);
					}
					try {
						bodyArray = msg1.getContent();
						notifyData = "";
						if (null != bodyArray) {
							try {
								// UTF-8 is supported on every Java platform, so notifyData stays
								// empty only when the content is null.
								notifyData = new String(bodyArray, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						Bundle bundle = new Bundle();
						bundle.putString("appid", appId);
						bundle.putInt("errorCode", 200);
						bundle.putString("notifyData", notifyData);
						bundle.putInt("PushType",
								Integer.parseInt(msg1.getPushType()));
						bundle.putString("PushProperty",
								msg1.getPushProperty());
						bundle.putString("msgId", msg1.getMsgId());
						bundle.putString("taskId", msg1.getTaskId());
						Message msg2 = Message.obtain(null, AOEMessageType.AOE_MESSAGE_NOTIFY, 0, 0);
						msg2.setData(bundle);
						msg.replyTo.send(msg2);
						Log.showTestInfo("AoeService",
								"send notity msg msgid=" + msg1.getMsgId());
					} catch (RemoteException e) {
						Log.showTestInfo("AoeService", "show NOTY error");
						datamsgDao.insertMsg(msg1);
					}
				}
			}
		}
	}




	/**
	 * With a network up and the state at AOI_GW_REG_TIMEOUT or NETWORK_NOT_AVAILABLE, restarts
	 * from NETWORK_AVAILABLE at most once every 180 s. A check 100 s after the last restart
	 * returns; one 200 s after it restarts.
	 */
	private void checkNetworkState() {
		boolean network = NetworkUtil.isNetworkAvailable(context);
		AoeState bstate = AoiStateManager.stateMachine.getState();
		if(null == bstate) {
			return;
		}
		Log.i("AoeService", "checkState(), NetworkState " + network
				+ ",BusinessState " + bstate.getServiceState());
		if (network) {
			if (AoiDnsEvent.AOI_GW_REG_TIMEOUT.equals(bstate.getServiceState())
					|| AoiDnsEvent.NETWORK_NOT_AVAILABLE.equals(bstate.getServiceState())) {
				if(!isIntervalElapsed(lastSyncTime,180000L)) {
					return;
				}
				AoiStateManager.stateMachine
						.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
			}
		}
	}

	/**
	 * Returns true when time is 0 or at least interval ms old, and in that case also records now
	 * in lastSyncTime. For example, time 0 gives true, and time now-60000 with interval 180000
	 * gives false.
	 */
	private boolean isIntervalElapsed(long time,long interval) {
		if (time > 0
				&& System.currentTimeMillis() - time < interval) {
			return false;
		} else {
			lastSyncTime = System.currentTimeMillis();
			return true;
		}
	}

	// //////////////////////State/Task Interaction//////////////////////////////
	/**
	 * Start the state machine and register a status checker on it.
	 */
	public void startStateMachine() {
		AoiStateManager.stateMachine.start();
		stopStateMachine();

		statusChecker = new StatusMachineChecker(context);
		AoiStateManager.stateMachine.addObserver(statusChecker);
		AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOE_SERVICE_RUNNED);

		Log.i("AoeService", "start Status Machine Checker ");
	}

	/**
	 * Stop the state machine
	 */
	public synchronized void stopStateMachine() {
		if (statusChecker != null) {
			AoiStateManager.stateMachine.removeObserver(statusChecker);
			statusChecker.release();
			statusChecker = null;
		}
	}

	/**
	 * Stop the state machine and the worker threads.
	 */
	public synchronized void stopAll() {
		this.stopStateMachine();
		this.stopWorkers();
	}

	/**
	 * Gate for every task. A full queue reports MSG_UP_FULL and drops the task. A "reg" for an app
	 * already queued or pending is dropped. A "reg" for a stored app that has a token is answered
	 * locally. All other tasks need a network and, for posts, gateway credentials before they are
	 * numbered and enqueued.
	 */
	private synchronized void dispatchTask(AoeTask aoeTask) {
		if (AoiStateManager.sendQueue.isFull()) {
			try {
				Log.showTestInfo("AoeService", "===warn==callRes full");
				ProcessorUtil.callbackReg(context, aoeTask.getAppId(),
						"MSG_UP_FULL", aoeTask.getPackageName(), null);
			} catch (RemoteException e) {
				Log.showTestInfo("AoeService", "==warn===callResError:" + e.getMessage());
				e.printStackTrace();
			}
			return;
		}
		QueuedMessage qm = null;
		if ("reg".equals(aoeTask.getType())) {
			Log.showTestInfo("AoeService", "settask===reg");
			// An app id already in the send or pending queue means a registration is already on
			// its way, so duplicates are dropped without any callback.
			if (AoiStateManager.sendQueue.containsAppId(aoeTask.getAppId())) {
				Log.showTestInfo("AoeService", "===Warn==setTask: checkAoiMsg");
				return;
			} else if (AoiStateManager.pendingQueue.containsAppId(aoeTask
							.getAppId())) {
				Log.showTestInfo("AoeService", "===Warn==setTask: checkAoiMsg22");
				return;
			}
			AoeApp app = AoeAppStore.getInstance(context).getByAppId(aoeTask.getAppId());
			if (null != app) {
				// An empty or null token falls through and a real registration is queued.
				if (app.getToken() == null || app.getToken().equals("")) {
					Log.showTestInfo("AoeService",
							"===warn===== findapp===token null:" + app);
				} else {
					try {
						Log.showTestInfo("AoeService",
								"return token");
						Log.showTestInfo("AoeService", "return appId ==" + app.getAppId());
						// Answers registration with the stored token and extra, then deletes
						// stored "reg" messages for the app so they are not delivered twice.
						ProcessorUtil.callbackReg(context, app.getAppId(),
								"reg", app.getToken(),
								app.getExtra());
						int del = AoiDataMsgDao.getInstance(
								context).deleteByAppIdAndType(app.getAppId(), "reg");
						Log.showTestInfo("AoeService", "del" + del);
					} catch (RemoteException e) {
						Log.showTestInfo("AoeService", "call errr:" + e.getMessage());
						// If the client cannot be reached, the token is saved through
						// saveAndWakeup for later delivery.
						ProcessorUtil.saveAndWakeup(context, app.getAppId(),
								"reg", app.getToken().getBytes(),
								null, null, null, app.getExtra());
						e.printStackTrace();
					}
					// 处理NOTI
					List<AoiDataMsg> msgList = AoiDataMsgDao.getInstance(
							context).getMsgsByAppId(aoeTask.getAppId());
					int dnos =0;
					if (msgList.size() > 0) {
						for (AoiDataMsg msg : msgList) {
							if (("notiResp").equals(msg.getType())) {
								String appid = msg.getAppId();
								AoeVersionDao aoeVersionDao = AoeVersionDao.getInstance(context);
								String version = aoeVersionDao.getByAppId(appid).getVersion();
								// A negative result means the client's version is older than
								// "1.2.5". Those clients get the notification pushed directly
								// through callbackNoti and the stored message deleted. Newer ones
								// are only sent the heartbeat event below.
								int compare = AoeUtil.compareVersion(version, "1.2.5");
								//旧版本的callbackNoti走这块逻辑
								if(compare<0){
									try {
										ProcessorUtil.callbackNoti(context, appid, Integer.parseInt(msg.getPushType()),
												msg.getPushProperty(), "notiResp",
												msg.getContent(), msg.getMsgId(), msg.getTaskId());
										Log.showTestInfo("AoeService",
												app.getAppId()
														+ " callbackNOTI Msgid = "
														+ msg.getMsgId() + " ");
										Log.showTestInfo("AoeService",
												"warn===success?=====" + msg.getMsgId() + "----"
														+ msg.getRowId());
										dnos = AoiDataMsgDao.getInstance(context).deleteByMsgId(msg.getMsgId());
										Log.showTestInfo("AoeService","delhandled:"+ dnos);
									} catch (RemoteException e) {
										Log.showTestInfo("AoeService", "call errr100:" + e.getMessage());
										ProcessorUtil.saveAndWakeup(context, app.getAppId(), "notiResp",
												msg.getContent(), msg.getPushProperty(), msg.getPushType(),
												msg.getMsgId(), msg.getTaskId());
										e.printStackTrace();
									}
								}
								// When a client replies with an EVENT of sub-type HEARTBEAT_RSP,
								// IncomingHandler cancels the alarm registered below and runs
								// reportHeartbeatReply to deliver stored notifications.
								Bundle bundle = new Bundle();
								bundle.putString("appid", appid);
								Message msg2 = Message.obtain(null, AOEMessageType.AOE_MESSAGE_EVENT_RSP,
										AOEMessageType.AOE_MESSAGE_EVENT_HEARTBEAT, 0);
								msg2.setData(bundle);
								try {
									// Tries the version-specific key first, then the plain app id.
									// If neither is stored, nothing is sent.
									Messenger messenger = messengersByAppId
											.get(AoeUtil.getAoeVersionKey(context, appid));
									if (messenger == null) {
										messenger = messengersByAppId.get(appid);
									}
									if (messenger != null) {
										messenger.send(msg2);
									}
									Log.showTestInfo("AoeService", "settask noti messenger:" + messenger);
								} catch (RemoteException e2) {
									e2.printStackTrace();
									Log.showTestInfo("AoeService",
											"callbackNOTI romoteException :" + e2);
									try {
										ProcessorUtil.callbackErrorCode(context, appid,
												null);
									} catch (RemoteException e3) {
										e3.printStackTrace();
									}
								} finally {
									// In finally, so the send timeout is registered whether or not
									// a Messenger was found or the send succeeded.
									AlarmHelper.getInstance(context)
											.registerSendMsgTimeout(appid);
								}
							}
						}
					} else {

						Log.showTestInfo("AoeService", "===app no cache====" + app);
					}
					// A stored registration never reaches the queue, even when there were no
					// cached messages.
					return;
				}
			} else {
				Log.showTestInfo("AoeService", "warn ===app null:" + aoeTask.getAppId());
			}

		} else {
			Log.showTestInfo("AoeService", "====warn======type:" + aoeTask.getType());
		}
		// Without a network the task is dropped after reporting NO_NETWORK. Nothing is queued for
		// a later retry here.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			try {
				Log.showTestInfo("AoeService", "call ==nonet");
				ProcessorUtil.callbackReg(context, aoeTask.getAppId(),
						"NO_NETWORK", aoeTask.getPackageName(),null);
			} catch (RemoteException e2) {
				Log.showTestInfo("AoeService", "call errr101:" + e2.getMessage());
				e2.printStackTrace();
			}
			return;
		}
		boolean handled = false;
		// The pause flags bypass the credentials check. Otherwise a post without gateway info or
		// passkey ends with POSTFAILD.
		if(!(sendPaused || regPaused)) {
			handled = handlePostFailure(aoeTask);
		}
		Log.showTestInfo("AoeService", "===back:" + handled);

		if (handled) {
			return;
		}
		final AoeState bstate = AoiStateManager.stateMachine
				.getState();
		SocketState sockState = bstate.getSocketState();
		Log.showTestInfo("AoeService", "===bstate:" + sockState);
		// Only a post kicks a disconnected socket into NETWORK_AVAILABLE. A reg task is queued
		// without changing state.
		if (sockState == SocketState.AOE_SOCK_DISCONNECTED
				&& "post".equals(aoeTask.getType())) {
			Log.showTestInfo("AoeService", "===Post===setstate");
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
		}
		sendCounter++;
		aoeTask.setSequence(String.valueOf(sendCounter));
		qm = new QueuedMessage();
		// The session id is the deadline string and the request id is the sequence number. The
		// wire message is built now, before the task enters the queue.
		qm.setSessionId(aoeTask.getDeadline());
		qm.setRequestId(aoeTask.getSequence());
		qm.setDbMessage(aoeTask);
		qm.setAoiMessage(AoeService.payloadBuilder.convert(aoeTask, context));
		AoiStateManager.sendQueue.enqueue(qm);

	}

	/**
	 * Returns true only for "post" tasks when the gateway info or passkey is missing, after
	 * reporting POSTFAILD to the client. "reg" and other types always return false.
	 */
	private boolean handlePostFailure(AoeTask aoeTask) {
		if ((null == AoiPushSetting.readAoiGwInfo(context)
				|| null == AoiPushSetting.readAoiGwPasskey(context))
				&& "post".equals(aoeTask.getType())) {
			// post
			try {
				ProcessorUtil.callbackReg(context, aoeTask.getAppId(),
						"POSTFAILD", aoeTask.getPackageName(),null);
			} catch (RemoteException e) {
				Log.showTestInfo("AoeService", "call errr105:" + e.getMessage());
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}


	/**
	 * Watchdog callback that only logs; the state machine is left as it is.
	 */
	@Override
	public void resetStateMachine() {
		Log.showTestInfo("AoeService", "resetMessageSend");
	}

	/**
	 * Watchdog callback that only logs; the gateway connection is not touched.
	 */
	@Override
	public void onHeartbeatStuck() {
		Log.showTestInfo("AoeService", "resetGwConnection");
	}


	/**
	 * Resets the machine, drops the old checker, and goes through startStateMachine again. It then
	 * sets NETWORK_AVAILABLE or NETWORK_NOT_AVAILABLE from current connectivity, so the machine
	 * does not stay at AOE_SERVICE_RUNNED.
	 */
	@Override
	public void onStateCheckFailed() {
		Log.showTestInfo("AoeService", "reset serv");
		AoiStateManager.stateMachine.reset();
		if (statusChecker != null) {
			statusChecker.release();
			statusChecker = null;
		}
		startStateMachine();

		if (NetworkUtil.isNetworkAvailable(context)) {
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
		} else {
			Log.showTestInfo("AoeService", "reset----net isno");
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
		}

	}



	/**
	 * Shutdown the worker threads
	 */
	private void stopWorkers() {
		if (sendQueueChecker != null) {
			sendQueueChecker.shutdown();
		}
		if (pendingQueueChecker != null) {
			pendingQueueChecker.shutdown();
		}
	}


	/**
	 * Does nothing until InitTask has created statusChecker, and also does nothing without a
	 * network, without a passkey, or while the socket is connecting. A connected channel with the
	 * data connection open gets the user-present sync and a heartbeat check. A dropped connection
	 * is reset unless registering, and a missing connection starts from NETWORK_AVAILABLE.
	 */
	private synchronized void checkConnectionChannel() {
		if (statusChecker == null) {
			Log.showTestInfo("AoeService", "AOE State Machine is null");
			return;
		}
		Log.showTestInfo("AoeService", "check connection channel state in");
		if (NetworkUtil.isNetworkAvailable(this)) {
			Log.showTestInfo("AoeService", "check connection channel,Network is available..");
			if (null == AoiPushSetting.readAoiGwPasskey(context)) {
				Log.showTestInfo("AoeService", "warn:GwPasskey null");
			} else {
				SocketState sockState = AoiStateManager.stateMachine.getState().getSocketState();
				if (sockState == SocketState.AOE_SOCK_CONNETING) {
					Log.showTestInfo("AoeService", "check Connection channel is conneting");
				} else {
					AoiConnectionBase client = statusChecker.getCurrentTask();
					if (client != null) {
						if (client.isConnected()) {
							AoiDnsEvent state = AoiStateManager.stateMachine.getState().getServiceState();
							Log.showTestInfo("AoeService",
									"check connection channel state is " + state);
							if (state == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN) {
								syncOnUserPresent();
								if (client instanceof AoiGwConnection) {
									AoiGwConnection heartbeatClient = (AoiGwConnection) client;
									heartbeatClient.checkHeartbeat();
								}
							}
						} else {
							Log.showTestInfo("AoeService", "check connection channel state is not connected");
							resetUnlessRegistering();
						}
					} else {
						Log.showTestInfo("AoeService", "check connection channel state,client is null,need reging..");
						AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
					}
				}
			}
		} else {
			Log.showTestInfo("AoeService", "check connection channel,Network is no");
		}
	}

	/**
	 * Starts over from NETWORK_AVAILABLE, unless the gateway registration is under way or done:
	 * its answer moves on only from AOI_GW_REGING. The check and the change are one step.
	 */
	private void resetUnlessRegistering() {
		synchronized (AoiStateManager.stateMachine.getState()) {
			AoiDnsEvent state = AoiStateManager.stateMachine.getState().getServiceState();
			if (state != AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN && state != AoiDnsEvent.AOI_GW_REGING) {
				AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
			}
		}
	}

	private boolean isUserPresentAction(Intent intent) {
		// A null action yields false, so intents without an action never count as user present.
		return intent.getAction() != null
				&& Intent.ACTION_USER_PRESENT.equals(intent.getAction());
	}

	/**
	 * Syncs only when the last heartbeat was strictly between 180 s and 410 s ago. At 200 s it
	 * syncs, while at 100 s or 500 s it does not. The flag is cleared after every check, so one
	 * unlock triggers at most one sync.
	 */
	private void syncOnUserPresent() {
		Log.showTestInfo("AoeService", "isUserPresent:" + userPresent);
		if (!userPresent
				) {
			return;
		}
		long lastPointTime = AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context);
		long diffTime = System.currentTimeMillis() - lastPointTime;
		if (diffTime < 410000L
				&& diffTime > 180000L) {
			AoiSDK.syncMessage(this);
			Log.showTestInfo("AoeService", "screenOnSyncMsg syncMessage:" + diffTime);
		} else {
			Log.showTestInfo("AoeService", "screenOnSyncMsg warn==== no:" + diffTime);
		}
		userPresent = false;
	}
}
