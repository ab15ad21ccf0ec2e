/*
 * Drives a push connection through its setup from the state changes it observes. Once the network
 * is up, it looks up DNS, fetches a passkey, registers with the gateway and, when the data
 * connection is open, starts the heartbeat sender. Each handler moves the flow on by setting the
 * next service state on the shared AoiStateManager.stateMachine rather than calling the next step
 * directly. Failures are retried with growing delays up to a limit, then a wake-up alarm is set
 * for ten minutes later. The connection manager is built in the constructor and set to null by
 * release(), after which most steps return early.
 */
package com.cmcc.aoe.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.state.AoeState;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.DisconnectReason;
import com.cmcc.aoe.state.AoiGwInfo;
import com.cmcc.aoe.state.SocketState;
import com.cmcc.aoe.state.AoeStateMachine.StateObserver;
import com.cmcc.aoe.state.token.DeviceTokenUtil;
import com.cmcc.aoe.service.AoeHelper;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.DeviceUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;

/**
 * 状态机检测类
 */
public class StatusMachineChecker implements StateObserver {
	/**
	 * 当前上下文
	 */
	private Context context = null;

	/**
	 * 连接管理类
	 */
	private ConnectionManager registrar;

	/**
	 * 上行消息发送线程
	 */
	private UpMsgSender upMsgSender;

	/**
	 * Static, so shared by every instance. They hold the time of the last gateway failure counted
	 * at sequence 0, and how many such failures in a row came less than 20 seconds apart.
	 */
	private static long lastFailTime = 0l;
	private static int failCount = 0;

	/**
	 * Kept so cancelSleep can cancel the alarm that scheduleSleep set; it stays null until
	 * scheduleSleep first runs.
	 */
	private PendingIntent wakeupIntent;

	/**
	 * 状态机检测类构造函数
	 *
	 * @param context
	 */
	public StatusMachineChecker(Context context) {
		this.context = context;
		// Built once here; release() sets it to null, and the handlers check for that before using
		// it.
		registrar = new ConnectionManager(context);
	}

	/**
	 * 当状态发生变化后会自动执行onStateChanged，因此需要在onStateChanged中实现状态转换时的执行过程
	 */
	@Override
	public void onStateChanged(AoeState state) {
		AoeState.StateCategory category = state.getCategory();
		Log.showTestInfo("StatusMachineChecker","statechange:" + category);
		if (category == AoeState.StateCategory.EBusiness) {

			// This only logs; the business handling below runs for NETWORK_AVAILABLE too.
			if(state.getServiceState()!= AoiDnsEvent.NETWORK_AVAILABLE)
				Log.showTestInfo("StatusMachineChecker","AoeState BusinessState:" + state.getServiceState());
			// 如果状态为业务状态，直接进入对应的状态
			handleBusinessState(state.getServiceState());

		} else if (category == AoeState.StateCategory.ESocket) {
			// 如果状态为连接状态，进入对应的连接状态
			Log.showTestInfo("StatusMachineChecker","AoeState SocketState is:" + state.getSocketState());
			if(state.getSocketState() == SocketState.AOE_SOCK_DISCONNECTED){
				Log.showTestInfo("StatusMachineChecker","AoeState AOE_SOCK_DISCONNECTED reason:" + state.getDisconnectReason());
			}
			// The service state is passed along because the reconnect choice depends on which
			// setup step was running when the socket dropped.
			handleSocketState(state.getSocketState(), state.getServiceState(),
					state.getDisconnectReason());
		} else {
			// 什么都没变化
			Log.showTestInfo("StatusMachineChecker","warn =====change !!!");
		}
	}

	/**
	 * 处理对应的连接状态
	 *
	 * @param socketState
	 * @param business
	 * @param reason
	 */
	private void handleSocketState(SocketState socketState,
			AoiDnsEvent business, DisconnectReason reason) {
		switch (socketState) {
		case AOE_SOCK_DISCONNECTED:
			// Reasons not listed below, and socket states other than disconnected, cause no state
			// change.
			switch (reason) {
			case AOE_SOCK_UNKNOWN:
			case AOE_SOCK_READ_EXCEPTION:
			case AOE_SOCK_WRITE_EXCEPTION:
			case AOE_SOCK_IO_EXCEPTION:
			case AOE_SOCK_CONNECT_EXCEPTION:
				// 端口链接错误才重连
				if (business != AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN
						&& business != AoiDnsEvent.NETWORK_AVAILABLE) {
					// A drop during a setup step sets that step's timeout state, which
					// handleBusinessState sends to handleFailure for a retry; for any other
					// business state nothing is set.
					if (business == AoiDnsEvent.AOI_GW_REGING) {
						// 在注册过程中上线，触发GW超时，重新注册
						AoiStateManager.stateMachine
								.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
					} else if (business == AoiDnsEvent.AOI_PASSKEY_GETTING) {
						// 在获取Passkey过程中上线，触发获取passkey超时，重新获取
						AoiStateManager.stateMachine
								.setServiceState(AoiDnsEvent.AOI_PASSKEY_GET_TIMEOUT);
					} else if (business == AoiDnsEvent.AOI_DNS_REGING) {
						// 在DNS过程中上线，触发DNS超时，重新注册DNS
						AoiStateManager.stateMachine
								.setServiceState(AoiDnsEvent.AOI_DNS_REG_TIMEOUT);
					}
				}else{
					//不用回到DNS中重连，只需要重连即可
					AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);	
					// When already online or just after the network came up, only gateway
					// registration is redone, skipping DNS and passkey, and the gateway connection
					// is cleaned up after the timeout state is set.
					AoiGwConnection.getInstance().onDisconnectCleanup();
				}
				break;
			// Too many connections is treated as no network, which stops the heartbeat and
			// schedules the wake-up alarm through onNetworkNotAvailable.
			case AOE_SOCK_CONNECT_MUCH:
				Log.showTestInfo("StatusMachineChecker",
						"====CONNECT_MUCH====setstate net no");
				AoiStateManager.stateMachine
						.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
				break;
			// An illegal-argument failure restarts the whole flow from the DNS lookup.
			case AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION:
				AoiStateManager.stateMachine
						.setServiceState(AoiDnsEvent.AOI_DNS_REGING);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据当前的业务状态，处理对应的业务逻辑
	 *
	 * @param business
	 */
	private void handleBusinessState(AoiDnsEvent business) {
		Log.showTestInfo("StatusMachineChecker",
				"process BusinessStatus>>>" + business);
		// Each in-progress state opens its request, each success resets the manager and sets the
		// next step, and each failure or timeout goes to handleFailure with the in-progress state
		// to retry and a limit of 3.
		switch (business) {

		case AOE_SERVICE_RUNNED:
			onServiceRun();
			break;
		case NETWORK_AVAILABLE:
			onNetworkAvailable();
			break;

		// 查询aop dns
		case AOI_DNS_REGING:
			registerWithType(Params.ServiceType.DNS.getCode());
			break;
		// 查询pns dns结束
		case AOI_DNS_REG_SUCC:
			resetToState(AoiDnsEvent.AOI_PASSKEY_GETTING);
			break;
		// 查询pna dns失败
		case AOI_DNS_REG_FAILED:
		case AOI_DNS_REG_TIMEOUT:
			handleFailure(AoiDnsEvent.AOI_DNS_REGING, 3);
			break;

		case AOI_PASSKEY_GETTING:
			registerWithType(Params.ServiceType.PASS.getCode());
			break;
		case AOI_PASSKEY_GET_SUCC:
			resetToState(AoiDnsEvent.AOI_GW_REGING);
			break;
		case AOI_PASSKEY_GET_FAILED:
		case AOI_PASSKEY_GET_TIMEOUT:
			handleFailure(AoiDnsEvent.AOI_PASSKEY_GETTING, 3);
			break;

		// 注册长连接
		case AOI_GW_REGING:
			registerWithType(Params.ServiceType.LONG.getCode());
			break;
		// 已上线
		case AOI_GW_DATA_CONNECTION_OPEN:
			startHeartbeat();
			break;
		// 处理上线失败
		case AOI_GW_REG_TIMEOUT:
			handleFailure(AoiDnsEvent.AOI_GW_REGING, 3);
			break;
		case NETWORK_NOT_AVAILABLE:
			onNetworkNotAvailable();
			break;
		default:
			break;
		}
	}

	/**
	 * 服务运行时的初始化，如果网络不可用，则设置为网络不可用状态
	 */
	private void onServiceRun() {
		Log.showTestInfo("StatusMachineChecker","=====aoeRun====");
		// The service only starts the flow; NETWORK_AVAILABLE or NETWORK_NOT_AVAILABLE then picks
		// what follows.
		if (NetworkUtil.isNetworkAvailable(context)) {
			// 如果网络可用，则设置为网络可用状态
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.NETWORK_AVAILABLE);
		} else {
			// 如果网络不可用，则设置为网络不可用状态
			Log.showTestInfo("StatusMachineChecker",
					"=====aoeRun====set net no");
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
		}
	}

	/**
	 * 网络可用时需要进行的动作
	 */
	private synchronized void onNetworkAvailable() {
		// 保存lid面值
		saveConfig();
		Log.d("StatusMachineChecker", "saveLid22");
		// 解除休眠
		cancelSleep();

		// Without stored gateway info no other starting point is possible, so DNS lookup starts.
		AoiGwInfo usingAoiGwInfo = AoiPushSetting.readAoiGwInfo(context);
		if (usingAoiGwInfo == null) {// 为空必须要查DNS
			Log.d("StatusMachineChecker",
					"DNS info is null,reging dns");
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.AOI_DNS_REGING);
			return;
		}
		Log.showTestInfo("StatusMachineChecker",
				"AOP Version is:AOP/2.0, AOE SDK version is:1.4.5");
		// saveConfig above has already filled an empty version, so this fires only when a
		// different version was stored; it writes AOP/2.0 and forces a new DNS lookup although
		// gateway info exists.
		if (!"AOP/2.0".equals(AoiPushSetting.readAOPVersion(context))) {
			if (usingAoiGwInfo != null) {
				AoiPushSetting.updateAOPVersion("AOP/2.0", context);
				Log.showTestInfo("StatusMachineChecker",
						"AOP Version is Change!");
				AoiStateManager.stateMachine
						.setServiceState(AoiDnsEvent.AOI_DNS_REGING);
				return;
			}
		}
		// Example: a passkey is stored but the host fails isAllowedSender, the host passes
		// isAllowedCaller and the port is 5000, so the flow starts at the passkey fetch instead of
		// DNS.
		String host = usingAoiGwInfo.getHost();
		int port = usingAoiGwInfo.getPushPort();
		// 网络可用之后有三种可能的开始状态
		if (!TextUtils.isEmpty(AoiPushSetting.readAoiGwPasskey(context))
				&& AoeHelper.isAllowedSender(host)) {
			// 如果白名单校验通过，且passkey不为空，进入注册长连接
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.AOI_GW_REGING);
		} else if (AoeHelper.isAllowedCaller(host) && port != 0) {		
			// 如果非白名单，且GW配置已经有值，则直接获取Passkey
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.AOI_PASSKEY_GETTING);
		} else {
			// 如果非白名单，且GW配置为空，则进入查询DNS以Passkey流程
			AoiStateManager.stateMachine
					.setServiceState(AoiDnsEvent.AOI_DNS_REGING);
		}
	}

	/**
	 * 根据网络结果进行返回
	 *
	 * @param type
	 */
	private void registerWithType(int type) {
		// 保存lid面值
		saveConfig();
		// 解除休眠
		cancelSleep();
		// After release() the manager is gone, so no request is opened.
		if (registrar == null) {
			Log.showTestInfo("StatusMachineChecker", "Reg DNS is null");
			return;
		}
		Log.showTestInfo("StatusMachineChecker",
				"Reging type is " + Params.ServiceType.fromCode(type));
		// The Params.ServiceType code tells the manager which request to open; handleBusinessState
		// passes DNS, PASS or LONG.
		registrar.setConnectionType(type);
	}

	/**
	 * 重置到对应的状态
	 *
	 * @param state
	 */
	private void resetToState(AoiDnsEvent state) {
		// 解除休眠
		cancelSleep();
		if (registrar != null) {
			// The manager is reset before the next state is set, so the next step does not start
			// on the finished step's manager state.
			registrar.reset();
		}
		AoiStateManager.stateMachine.setServiceState(state);
	}

	/**
	 * Only a gateway failure at sequence 0 updates the counters. Example: failures at 0 s, 5 s, 12
	 * s and 18 s give 0, 1, 2, 3, and a gap of 20 s or more resets the count to 0. The shared
	 * count is returned for any state, so it also affects DNS and passkey failures.
	 */
	private int updateRegFailCount(AoiDnsEvent state, int sequence) {
		if (AoiDnsEvent.AOI_GW_REGING.equals(state) && sequence == 0) {
			if (lastFailTime > 0) {
				if (System.currentTimeMillis() - lastFailTime < 20 * 1000) {
					failCount++;
					lastFailTime = System.currentTimeMillis();
				} else {
					failCount = 0;
					lastFailTime = System.currentTimeMillis();
				}
			} else {
				lastFailTime = System.currentTimeMillis();
			}
		}
		return failCount;
	}

	/**
	 * 连接失败后重连
	 *
	 * @param state
	 */
	private void handleFailure(AoiDnsEvent state, int maxRetry) {
		// After release() the registrar is null, and a late failure is dropped.
		if (registrar == null) {
			return;
		}
		// The manager's sequence serves as this step's retry number.
		int count = registrar.nextSequence();
		Log.showTestInfo("StatusMachineChecker", "dealFailed,state is " + state
				+ ",maxRetry is " + maxRetry + ",count:" + count);
		
		if(updateRegFailCount(state, count) >= maxRetry){
			
			Log.i("mlog", "DEAL regFailedCount " + maxRetry);
			
			// Raising count to the limit sends this failure into the sleep branch below, even on a
			// first attempt.
			count = maxRetry;
			
		}
		// At the limit, no further retry happens here; the manager is reset and only the
		// ten-minute alarm remains.
		if (count >= maxRetry) {// 登陆失败次数已经超过max,进入休眠状态
			Log.i("mlog", "DEAL regFailedCount CLOSE");
			if (registrar != null) {
				registrar.reset();
			}
			scheduleSleep();
		} else {// 未超过,重新登陆
			// 断开连接
			if (registrar != null) {
				registrar.closeConnection();
			}

			// The delay grows with each retry: sequence 0 waits 5 s, 1 waits 10 s and 2 waits 15
			// s. Thread.sleep blocks whichever thread delivered this state change, and an
			// interrupt only cuts the wait short.
			count = count + 1;
			long sleepTime = count * 5000;
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.showTestInfo("StatusMachineChecker", "dealfailed,net is:"
					+ NetworkUtil.isNetworkAvailable(context));
			// The network is checked again after the wait, so a retry is only started when it is
			// still up.
			if (NetworkUtil.isNetworkAvailable(context)) {
				Log.showTestInfo("StatusMachineChecker",
						"dealfailed cur state:" + state);
				AoiStateManager.stateMachine.setServiceState(state);
			} else {
				Log.showTestInfo("StatusMachineChecker",
						"setstatus122===== net no");
				AoiStateManager.stateMachine
						.setServiceState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
			}

		}
	}

	/**
	 * Returns null after release() or if getConnection throws.
	 */
	public AoiConnectionBase getCurrentTask() {
		try {
			if (registrar != null) {
				return registrar.getConnection();
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * 开始执行心边保活
	 */
	private void startHeartbeat() {
		// The alarm is cancelled and any running sender stopped first, so a new session never runs
		// beside an old heartbeat.
		cancelSleep();
		stopHeartbeat();
		// 先清空注册信息
		if (registrar == null) {
			return;
		}
		registrar.clearSession();
		if (upMsgSender == null) {
			// stopHeartbeat has just cleared the field, so a new sender bound to the manager's
			// current connection is built on each call.
			upMsgSender = new UpMsgSender(registrar.getConnection());
		}
		upMsgSender.start();
	}

	/**
	 * 停止心跳线程
	 */
	private void stopHeartbeat() {
		if (upMsgSender != null) {
			upMsgSender.stopRunning();
			// Clearing the field lets the next startHeartbeat build a new sender instead of
			// restarting a stopped one.
			upMsgSender = null;
		}
	}

	/**
	 * 保存lid面值
	 */
	private void saveConfig() {
		// 1.设置lid
		if (TextUtils.isEmpty(AoiPushSetting.readLidFace(context, false, null))) {

			// The lid is only written when none is stored; an existing one is kept.
			AoiPushSetting.updateLid(DeviceUtil.getDeviceSummary(context),
					context);

		}

		// 2.设置deviceToken
		if (AoeUtil.checkAoeServiceConfig(context)) {
			Log.showTestInfo("StatusMachineChecker",
					"isPrivateAoeConfigInCurAPP");
			// A device token is only made when the app carries its own service config and no token
			// is stored yet.
			if (TextUtils.isEmpty(DeviceTokenUtil.getDeviceToken(context))) {
				String currLid = AoiPushSetting.readLidFace(context, false,
						null);

				String deviceToken;
				if (TextUtils.isEmpty(currLid)) {

					Log.showTestInfo("StatusMachineChecker",
							"===== warn config!!!! " + currLid);

					// With an empty lid the current time is appended, so the token differs from
					// call to call; otherwise it is lid plus package name and repeats.
					deviceToken = currLid + context.getPackageName()
							+ System.currentTimeMillis();
				} else {
					deviceToken = currLid + context.getPackageName();
				}

				DeviceTokenUtil.saveDeviceToken(deviceToken, context);

			}
		}

		// Fills in the default protocol version only when none is stored, which onNetworkAvailable
		// relies on.
		if (TextUtils.isEmpty(AoiPushSetting.readAOPVersion(context))) {
			AoiPushSetting.updateAOPVersion("AOP/2.0", context);
		}
		Log.showTestInfo("StatusMachineChecker", "saveLid end");
	}

	/**
	 * 设置延迟重新连接时间
	 */
	private void scheduleSleep() {

		Log.showTestInfo("StatusMachineChecker",
				"IPPush reg fail,set sleep time delay");
		cancelSleep();

		AlarmManager am = null;

		Intent intent = new Intent("com.synolor.aoe.nocard.sleep");

		intent.putExtra("com.synolor.aoe.prod.wakeupsys" ,AoeUtil.getAppIdFromManifest(context)+"");
		intent.putExtra("com.synolor.aoe.bundlekey.packname", context.getPackageName());

		// Limiting the broadcast to this app's package means only its own receiver gets the
		// wake-up.
		intent.setPackage(context.getPackageName());
		// FLAG_CANCEL_CURRENT with request code 1004 replaces any earlier pending intent with that
		// code, so at most one such alarm is pending.
		wakeupIntent = PendingIntent
				.getBroadcast(context.getApplicationContext(),
						1004, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		am.cancel(wakeupIntent);
		// The alarm fires ten minutes from now on the elapsed-realtime clock and wakes the device
		// if it is asleep.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime()+ 10*60*1000, wakeupIntent);
		Log.showTestInfo(
				"StatusMachineChecker",
				"sleep,next wakeup,"
						+ (context == null ? "null" : context.getPackageName()));
	}

	/**
	 * 取消休眠
	 */
	private void cancelSleep() {
		Log.d("StatusMachineChecker", "unRegisterSleep start");
		try {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Only an alarm scheduled by this instance can be cancelled; exceptions are logged so
			// callers carry on.
			if (wakeupIntent != null) {
				am.cancel(wakeupIntent);
			}
		} catch (Exception e) {
			Log.e("StatusMachineChecker",
					"unRegisterSleep Exception >>> " + e);
		}
		Log.d("StatusMachineChecker", "unRegisterSleep end");
	}

	/**
	 * 网络不可用后的处理
	 * 包括：停止心跳，休眠，连接管理复位
	 */
	private void onNetworkNotAvailable() {
		// 设置为休眠状态
		stopHeartbeat();
		// Scheduling the alarm gives the service a wake-up ten minutes later even if no
		// network-available change arrives.
		scheduleSleep();
		if (registrar != null) {
			registrar.reset();
		}
	}

	/**
	 * Cancels the alarm, stops the sender and drops the manager; later state changes find the
	 * manager null and return early.
	 */
	public void release() {
		// stop sleep
		cancelSleep();
		// stop heartbeat
		stopHeartbeat();
		if (registrar != null) {
			registrar.reset();
			registrar = null;
		}
	}

}
