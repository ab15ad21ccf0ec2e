/*
 * Connects an app to a push service over Android Messenger IPC and routes the service's replies to
 * the app. init checks the app id against the manifest, stores the application context and
 * callbacks, then binds the service. On connect it sends a register message and then a status
 * message, and replies come back through clientMessenger to IncomingHandler. IncomingHandler sends
 * each reply either to the app callback or to a reflectively loaded second callback, depending on
 * the reply's taskId. The service Messenger is null before connecting and after a disconnect or
 * unbind, so each send path checks it first. Static helpers drive the flow by starting
 * BindAoeService, dataReport sends broadcasts, and closeLowVersionAoe stops extra running service
 * packages based on stored versions.
 */
package com.cmcc.aoe.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.aoe.BindAoeService;
import com.cmcc.aoe.service.AoeHelper;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.push.PushNotificationHandler;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPManager;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ReceiverRegistry;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AoiSDK {

	/**
	 * Loaded by reflection in initSecondCallback. It receives register and notify replies whose
	 * taskId is non-null and differs from the manifest app id, and stays null if no class name is
	 * configured or loading fails.
	 */
	private AoiSecondCallback secondCallback;
	/**
	 * Created lazily from the ROM name in initThirdpartyPush; a value set earlier through
	 * setTPCallback stops that creation.
	 */
	public TPCallback mTPCallback;

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AoiSDK sInstance = null;
	/**
	 * Application context stored by init; it is null until a successful init, and some log lines
	 * in the handlers guard against that.
	 */
	private Context context;
	private String appId;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind; bindAoeService uses null to
	 * choose between a full bind and only re-sending the register message.
	 */
	private Messenger service = null;
	/** Whether a bind is made and not yet undone, connected or not. */
	private boolean bound = false;
	/**
	 * Static, so it outlives instances. init sets it only when initPush is false, and
	 * registerCallback may replace it with an AoiCallbackSet that wraps it.
	 */
	private static AoiCallback sCallback = null;

	/**
	 * Goes out as replyTo on every outgoing message, so all service replies arrive here. The
	 * no-argument Handler binds to the looper of the thread that constructs the singleton.
	 */
	private Messenger clientMessenger = new Messenger(new IncomingHandler());

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String pkgName = null;
			if (null != context)
			    pkgName = context.getPackageName();
			else
				Log.d("AoiSDK", "warn mContext null:");
            Log.d("AoiSDK", "IncomingHandler receiver:" + msg.what+","+pkgName);
            Bundle data;
            // Stays -1 unless the bundle's errorCode is 200, which is then normalised to 0; the
            // unregister branch instead passes the raw code through.
            int errorCode = -1;
			switch (msg.what) {
			case AOEMessageType.AOE_MESSAGE_REG_RSP:
				// These three stored values decide whether third-party push is active; only when
				// it is enabled, typed, not blocked by an error flag and the device is not rooted
				// is the token just saved without notifying any callback.
				String pushType = AoiPushSetting.PstSharedPreferences.getTpPushType(context);
				boolean isOpenPush = AoiPushSetting.PstSharedPreferences.isTpPushEnabled(context);
				String tpPushErrorFlag = AoiPushSetting.PstSharedPreferences.getTPPushErrorFlag(context);
				// Third-party push is active: only store the token
				if (isOpenPush && !TextUtils.isEmpty(pushType) && !AoeUtil.isDeviceRooted() && TextUtils.isEmpty(tpPushErrorFlag)) {
					Log.showTestInfo("AoiSDK", "is "+pushType+", pkgName="+context.getPackageName());
					data = msg.getData();
					if (isSuccessCode(data.getInt("errorCode"))) {
						AoiPushSetting.PstSharedPreferences.saveToken(context,data.getString("token"));
					}
				} else {
					// The token is saved and then routed: a null taskId or one equal to the
					// manifest app id goes to the app callback, and any other taskId goes to
					// secondCallback if one is loaded.
					data = msg.getData();
					if (isSuccessCode(data.getInt("errorCode"))) {
						String token =  data.getString("token");
						AoiPushSetting.PstSharedPreferences.saveToken(context, data.getString("token"));
						String ptaskId = data.getString("taskId");
						// For example, taskId "X" with manifest id "Y" calls
						// secondCallback.onInit(0, token), while taskId "Y" calls
						// sCallback.onInit(0, token).
						if(ptaskId != null && !ptaskId.equals(AoeUtil.getAppIdFromManifest(context))){
							if(secondCallback != null){
								Log.showTestInfo("AoiSDK", "second,onInit220");
								secondCallback.onInit(0,token);
							}else{
								Log.showTestInfo("AoiSDK", "second null:");
							}
						}else{
							Log.showTestInfo("AoiSDK", "toapp,onInit");
							sCallback.onInit(0,token);
						}
					} else {
						// On a non-200 code the same taskId routing applies, with code -1 and a
						// null token.
						String ptaskId = data.getString("taskId");
						if(ptaskId != null && !ptaskId.equals(AoeUtil.getAppIdFromManifest(context))){
							if(secondCallback != null){
								Log.showTestInfo("AoiSDK", "onInit errror:");
								secondCallback.onInit(-1,null);
							}else{
								Log.showTestInfo("AoiSDK", "warn second =====");
							}
						}else{
							Log.showTestInfo("AoiSDK", "toap,onInit res :fail");
							sCallback.onInit(-1,null);
						}
					}
				}
				break;
			case AOEMessageType.AOE_MESSAGE_NOTIFY:
				data = msg.getData();
				// A reply without a bundle ends handling with no callback.
				if (data == null) {
					return;
				}
				if (isSuccessCode(data.getInt("errorCode"))) {
					errorCode = 0;
				}
				String appid = data.getString("appid");
				int notiPushType = data.getInt("PushType");
				String pushProperty = data.getString("PushProperty");
				String msgId = data.getString("msgId");
				Log.showTestInfo("AoiSDK", "PushType===" + notiPushType + ",--->" + pkgName);

				// For the silent and default push types no notification is shown here, and the
				// parsed task id is discarded.
				if (PushNotificationHandler.PUSH_TYPE_SILENT.equals(notiPushType) || PushNotificationHandler.PUSH_TYPE_DEFAULT.equals(notiPushType)) {
					PushNotificationHandler.getTaskId(pushProperty);
				} else {
					// The task id comes from pushProperty first, falling back to the bundle's
					// taskId; the notification appears only while the notification preference is
					// enabled.
					String taskId = PushNotificationHandler.getTaskId(pushProperty);
					if (TextUtils.isEmpty(taskId)) {
						taskId = data.getString("taskId");
					}
					boolean isReceiveNormalMsg = AoiPushSetting.PstSharedPreferences.isNotificationEnabled(context);
					if (isReceiveNormalMsg) {
						PushNotificationHandler.showNotification(context, notiPushType, pushProperty, msgId,taskId, appid, 0);
					}
					Log.showTestInfo("AoiSDK", "PushTypeHandler.handlerMsg isReceiveNormalMsg:" + isReceiveNormalMsg);
				}
				String printInfo = ",pid=" + Process.myPid();
				// The payload goes to a callback as bytes in the platform default charset. A null
				// or manifest-matching taskId goes to the app callback, and any other taskId goes
				// to secondCallback; both paths require the notify-data preference to be enabled.
				final String notifyData = data.getString("notifyData");
				if(notifyData != null && notifyData.length() > 0){
					String taskId = data.getString("taskId");
					if(taskId == null || taskId.equals(AoeUtil.getAppIdFromManifest(context))){
						boolean isReceiveNormalMsg = AoiPushSetting.PstSharedPreferences.isNotifyDataEnabled(context);
						if(isReceiveNormalMsg){
							sCallback.onNotifyData(errorCode, notifyData.getBytes());
						}
						Log.showTestInfo("AoiSDK", "To App msgid :" + msgId + printInfo+",isReceiveNormalMsg:"+isReceiveNormalMsg);
					}else{
						if(secondCallback != null && AoiPushSetting.PstSharedPreferences.isNotifyDataEnabled(context)){
							secondCallback.onNotifyData(errorCode, notifyData.getBytes());
							Log.showTestInfo("AoiSDK", "second,msgid:"+msgId+printInfo);
						}else{
							Log.showTestInfo("AoiSDK", "Warn### second Error, msgid :" +msgId);
						}
					}
				}else{
					Log.showTestInfo("AoiSDK", "Warn###  notify, msgid:" +msgId);
				}
				break;
			case AOEMessageType.AOE_MESSAGE_POST_RSP:
				data = msg.getData();
				if (isSuccessCode(data.getInt("errorCode"))) {
					errorCode = 0;
				}
				// The posted bytes are decoded as UTF-8 to check whether they mention the manifest
				// app id. Such posts are internal and never reach the app callback, and all other
				// posts are passed to onPostData unchanged.
				byte[] postData = data.getByteArray("postData");
				Log.showTestInfo("AoiSDK", "toapppost:"+errorCode);
				try {
					String src = new String(postData,"UTF-8");
					// Data posted for the SDK's own app id updates the third-party push state
					if(src.contains(AoeUtil.getAppIdFromManifest(context))) {
						if(errorCode == 0) {
							// After a successful internal post, BindAoeService is asked to update
							// the third-party push flag without re-initialising push; a failed
							// internal post triggers nothing.
							Intent serviceIntent = new Intent(context, BindAoeService.class);
							serviceIntent.putExtra("key_init_tp_push",false);
							serviceIntent.putExtra("key_update_tp_flag",true);
							context.startService(serviceIntent);
						}
					}else{
						sCallback.onPostData(errorCode, postData);
					}
				}catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
				break;
			case AOEMessageType.AOE_MESSAGE_UNREG_RSP:
				data = msg.getData();
				// The raw service code is passed through here, not mapped to 0 or -1.
				errorCode = data.getInt("errorCode");
				Log.showTestInfo("AoiSDK", "toap,unreg :"+errorCode);
				sCallback.onUnregister(errorCode);
				break;
			case AOEMessageType.AOE_MESSAGE_EVENT_RSP:
				// For event responses the subtype travels in arg1, not in msg.what.
				if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_STATE) {
					int state = msg.getData().getInt("state");
					if (sCallback != null) {
						Log.showTestInfo("AoiSDK", "toap,state :" + state);
						sCallback.onState(state);
					} else {
						Log.showTestInfo("AoiSDK", "callback null ");
					}
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_TICK) {
					Log.showTestInfo("AoiSDK", "evrep: " + msg.arg1);
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_FIND_MYTOKEN) {
					String token = msg.getData().getString("token");
					Log.showTestInfo("AoiSDK", "evrep: " + msg.arg1);
					// A null or empty token is reported as code -1 with a null token.
					if(TextUtils.isEmpty(token)){
						sCallback.onFindToken(-1,null);
					}else
						sCallback.onFindToken(0,token);
				} else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_HEARTBEAT) {
					// A heartbeat is answered asynchronously through sendEvent, which also runs
					// closeLowVersionAoe first.
					sendEvent(AOEMessageType.AOE_MESSAGE_EVENT_HEARTBEAT_RSP);
				} else if (msg.arg1 != AOEMessageType.AOE_MESSAGE_EVENT_CHECK_NETWORK) {
					Log.showTestInfo("AoiSDK", "Event Rsp :"+msg.arg1);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.showTestInfo("AoiSDK", "onServiceConnected:"+(context!=null?context.getPackageName():""));
			service = new Messenger(binder);
			try {
				// Runs on every connection, including a reconnect after the service is recreated,
				// so registration and status observation are re-established each time. A
				// RemoteException skips the remaining sends and the third-party push start.
				Message msg = AoeHelper.newRegisterMessage(clientMessenger,appId,context.getPackageName());
				service.send(msg);
				Message observer = AoeHelper.newStatusMessage(clientMessenger,appId,context.getPackageName());
				service.send(observer);

				// Started only once service is set; initThirdpartyPush in this class does nothing
				// while service is null.
				TPUtil.getInstance().startService2InitTpPush(context,true);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.showTestInfo("AoiSDK", "onServiceDisconnected:"+(context!=null?context.getPackageName():""));
			// bound is left true, so a later destroy still calls unbindService for this
			// connection.
			service = null;
		}
	};

	private AoiSDK() {
	}

	/**
	 * Double-checked locking on the class object, so concurrent first calls create a single
	 * instance.
	 */
	public static AoiSDK getInstance() {
		if (null == sInstance) {
			synchronized (AoiSDK.class) {
				if (null == sInstance) {
					sInstance = new AoiSDK();
				}
			}
		}
		return sInstance;
	}

	public static AoiCallback getAoiCallback() {
		return sCallback;
	}

	/**
	 * If appId differs from the manifest id, init returns without changing any state. With
	 * initPush true it only rebinds or re-registers and leaves callbacks as they are. Otherwise it
	 * performs the full setup: sCallback is assigned before binding because the bind failure path
	 * reports through sCallback.onInit, and the second callback is loaded last.
	 */
	public void init(Context context, String appId, AoiCallback callback, boolean initPush,int enter) {
		// Only callable through the start flow, which passes 10001
		if (enter != 10001) {
			Log.showTestInfo("AoiSDK", "====checkNum  init in====");
			throw new RuntimeException("\u521d\u59cb\u5316\u63a8\u9001\uff0c\u8bf7\u7528 aoisdk#start\u542f\u52a8\u521d\u59cb\u5316,aoisdk#init\u65b9\u6cd5\u4e0d\u80fd\u76f4\u63a5\u8c03\u7528\uff01");
		}
		Log.showTestInfo("AoiSDK", "====init in====");
        if(!appId.equals(AoeUtil.getAppIdFromManifest(context))) {
            Log.showTestInfo("AoiSDK", "init errorconfig===warn config===" + appId);
            return;
        }
		this.context = context.getApplicationContext();
		this.appId = appId;
		Log.showTestInfo("AoiSDK", "==init==flag===" + initPush);
		if(initPush){
			bindAoeService();
		}else{
			sCallback = callback;
			registerCallback(sCallback);
			AoiPushSetting.updateAoiInit(1,context);
			bindAoeService();
			initSecondCallback();
		}
	}

	/**
	 * Runs only when AoeUtil reports the feature enabled. It builds a set holding the app callback
	 * first and the reflectively loaded one second, if that one loaded; otherwise sCallback is
	 * left unchanged.
	 */
	private void registerCallback(AoiCallback commcallback){
		if(AoeUtil.isUmcAndAoeEnabled(context)){
			Log.d("AoiSDK", "iscallbackset");
			AoiCallbackSet callbackSet = new AoiCallbackSet();
			callbackSet.addCallback(commcallback);
			AoiCallback umccallback = loadUmcCallback();
			if(umccallback != null){
				umccallback.setContext(context.getApplicationContext());
				callbackSet.addCallback(umccallback);
			}else{
				Log.showTestInfo("AoiSDK", "warn config umcy,but callnull");
			}
			sCallback = callbackSet;
		}else{
			Log.d("AoiSDK", "isnot umcset");
		}
	}
	/**
	 * Returns null if the class is missing, cannot be instantiated, or is not an AoiCallback;
	 * every exception is caught and logged. newInstance needs an accessible no-argument
	 * constructor.
	 */
	private AoiCallback loadUmcCallback(){
		AoiCallback umcCallback = null;
		try {
			Log.d("AoiSDK", "findumc enter"+"com.lt.aoedemo.umc.UMCAoeCallback"+".");
			Class clazz = Class.forName("com.lt.aoedemo.umc.UMCAoeCallback");
			Log.d("AoiSDK", "beforeNew");
			Object obj = clazz.newInstance();
			if(obj != null) {
				Log.d("AoiSDK", "Reflection,found umccall");
			}else{
				Log.d("AoiSDK", "Reflection,not found umccall");
			}
			if(obj instanceof AoiCallback){
				Log.d("AoiSDK", "obj nonull ");
				umcCallback = (AoiCallback)obj;
			}else{
				Log.showTestInfo("AoiSDK", "====warn config======callback errr");
			}

		}catch (ClassNotFoundException e){
			Log.showTestInfo("AoiSDK", "====warn config======ClassNotFound:"+e.getMessage()+","+e.toString());
			e.printStackTrace();
		}catch (InstantiationException e2){
			Log.showTestInfo("AoiSDK", "====warn config======InstantiationException:"+e2.getMessage()+","+e2.toString());
			e2.printStackTrace();
		}catch (Exception e2){
			Log.showTestInfo("AoiSDK", "====warn config======e:"+e2.getMessage()+e2.toString());
			e2.printStackTrace();
		}
		return umcCallback;
	}
	/**
	 * A null class name returns early and keeps any earlier secondCallback. A load failure or a
	 * wrong type also leaves the field as it was.
	 */
	void initSecondCallback(){
		try{
				String classStr = AoeUtil.getAoiSecondCallback(context);
				if(classStr == null){
					return;
				}
				Object obj = Class.forName(classStr).newInstance();
				if(obj instanceof AoiSecondCallback){
					Log.showTestInfo("AoiSDK", "===secondcallback init====");
					secondCallback = (AoiSecondCallback)obj;
					secondCallback.setContext(context);
				}else{
					Log.showTestInfo("AoiSDK", "===secondcallback null");
				}
		}catch (Exception e){
			Log.showTestInfo("AoiSDK", "=====sec errr:"+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * The message is dropped with only a log line while service is null; a result comes back as a
	 * post response handled in IncomingHandler.
	 */
	public void postData(byte[] data) {
		Log.showTestInfo("AoiSDK", "postData enter");
		try {
			Bundle bundle = new Bundle();
			bundle.putString("appid", appId);
			bundle.putString("packageName",context.getPackageName());
			bundle.putByteArray("postData",data);
			Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_POST, 0, 0);
			msg.replyTo = clientMessenger;
			msg.setData(bundle);
			if(service != null){
				service.send(msg);
			}else{
				Log.showTestInfo("AoiSDK", "warn post: null，"+(context!=null?context.getPackageName():"packnull"));
			}
		} catch (Exception e) {
			Log.showTestInfo("AoiSDK", "post errr:"+e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 200 is the only code treated as success.
	 */
	private boolean isSuccessCode(int errorCode) {
		return errorCode == 200;
	}

	/**
	 * Without a connection it chooses the service package, binds, and then runs closeLowVersionAoe
	 * on the shared executor. With a connection it only re-sends registration. Any exception
	 * reports onInit(-1, null) to the app callback.
	 */
	private void bindAoeService() {
		try {
			Log.showTestInfo("AoiSDK", "bindAoeService enter: "+context.getPackageName());
			if (null == service) {
				Log.d("AoiSDK", "mService == null");
				String pkg;

				// When the app's own manifest declares the service, it is started in the app's
				// package before binding; otherwise the package of an already running instance is
				// used.
				boolean isInstalledAoeService = AoeUtil.checkAoeServiceConfig(context);
				if(isInstalledAoeService) {
					Log.showTestInfo("AoiSDK", "bindAoeService in:"+isInstalledAoeService);
					pkg = context.getPackageName();
					AoeUtil.startServiceByClass(context, pkg,"com.cmcc.aoe.AoeService");
				}else{
					pkg = AoeUtil.getRunningAoePackage(context);
					Log.showTestInfo("AoiSDK", "bindAoeService public in:"+pkg);
				}
				// For example, on API 19 with the app's own package the keep-alive thread starts,
				// while on API 21, or with another package, it does not.
				if(TextUtils.equals(pkg, context.getPackageName()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
					Log.d("AoiSDK", "prepare keepalive ===> start");
					new Thread(){
						@Override
						public void run() {
							AoeHelper.startKeepAliveProcesses(AoiSDK.this.context);
						}
					}.start();
				}else
					Log.d("AoiSDK", "no keepalive SDK_VERSION = "+Build.VERSION.SDK_INT);
				Log.d("AoiSDK", "bindAoeService:"+pkg+",cur"+context.getPackageName());
				Intent intent = new Intent();
				intent.setClassName(pkg, "com.cmcc.aoe.AoeService");
				// bindService returns false when no matching service exists; bound then stays
				// false and a later unbind does nothing.
				bound = context.bindService(intent, this.serviceConnection,
						Context.BIND_AUTO_CREATE);

				AoiStateManager.EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						closeLowVersionAoe();
					}
				});
			}else{
				Log.d("AoiSDK", "send app reg");
				Message msg = AoeHelper.newRegisterMessage(this.clientMessenger,this.appId,context.getPackageName());
				this.service.send(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("AoiSDK", "BindService is Exception:"+e.getMessage()+","+e.toString());
			sCallback.onInit(-1,null);
		}
	}


	/**
	 * service and bound are cleared before unbindService because an explicit unbind does not
	 * trigger onServiceDisconnected. Exceptions from unbinding are swallowed.
	 */
	private void unbindAoeService() {
		if(bound){
			Log.showTestInfo("AoiSDK", "====unbind==");
			this.service = null;
			bound = false;
			if(this.serviceConnection != null && context != null){
				try{
					Log.showTestInfo("AoiSDK", "mService="+this.service);
					context.unbindService(this.serviceConnection);

					Log.showTestInfo("AoiSDK", "unBind older version AoeService");
				}catch (Exception e){
					Log.showTestInfo("AoiSDK", "unbind older error");
				}
			}
		}
	}

	public void destroy() {
		Log.showTestInfo("AoiSDK", "====destory======");
		unbindAoeService();
	}

	/**
	 * Formats local time as a 14-digit year-to-second stamp; the single instance is shared by
	 * reportExit and reportStatus.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final String APPTYPE_LAUNCH = "01";
	public static final String APPTYPE_EXIT = "02";
	public static final String APPTYPE_DATA_COST = "03";
	private final String reportAction = "com.cmcc.aoe.business.report";
	/**
	 * Type "02" sends the current time under "02", type "01" sends it under key "06", and type
	 * "03" forwards datacost as given. Any other type sends nothing, and the method returns 0 in
	 * every case.
	 */
	public int dataReport(String apptype, String datacost) {
		Log.showTestInfo("AoiSDK", "dataR:"+apptype);
		if (APPTYPE_EXIT.equals(apptype)) {
			reportExit();
		} else if (APPTYPE_LAUNCH.equals(apptype)) {
			reportStatus();
		} else if (APPTYPE_DATA_COST.equals(apptype)) {
			sendReportBroadcast(APPTYPE_DATA_COST, datacost);
		}
		return 0;
	}

	private void reportExit() {
		String stringExitTime = dateFormat.format(new Date(System.currentTimeMillis()));
		sendReportBroadcast(APPTYPE_EXIT, stringExitTime);
	}

	private void reportStatus() {
		String time = dateFormat.format(new Date(System.currentTimeMillis()));
		sendReportBroadcast("06", time);
	}

	/**
	 * An implicit broadcast carrying key and appId; the value extra is omitted when datacost is
	 * null.
	 */
	private void sendReportBroadcast(String apptype, String datacost) {
		Intent reportIntent = new Intent(reportAction);
		reportIntent.putExtra("key", apptype);
		reportIntent.putExtra("appId", appId);
		if(datacost != null) {
			reportIntent.putExtra("value", datacost);
		}
		context.sendBroadcast(reportIntent);
	}

	/**
	 * Sends only the key "report", without appId or value, through the context stored by init.
	 */
	public void reportData(Context ctx) {
		Intent reportIntent = new Intent(reportAction);
		reportIntent.putExtra("key", "report");
		this.context.sendBroadcast(reportIntent);
	}

	public static boolean isTest(){
		return true;
	}
	/**
	 * Runs on AoiStateManager.EXECUTOR, so it never blocks the caller, and it first calls
	 * closeLowVersionAoe. If service is null, only the inner check type triggers a package-scoped
	 * rebind broadcast; every other type is dropped.
	 */
	public void sendEvent(final int type) {
		AoiStateManager.EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				Log.showTestInfo("AoiSDK", "sendEvent, type ="+type);
				try {
					if (Log.isDebugOpen()) {
						AoeUtil.logRunningAoeServices(context);
					}
					closeLowVersionAoe();
					Message msg = AoeHelper.newActionMessage(clientMessenger,appId,type,context.getPackageName());
					if (service != null) {
						service.send(msg);
					} else {
						Log.showTestInfo("AoiSDK", "warn ===send====servicehand null, type ="+type);
						if(type == AOEMessageType.AOE_MESSAGE_EVENT_FORSDKINNER_CHECK) {
							Intent intentBroadcast = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
							intentBroadcast.setPackage(context.getPackageName());
							intentBroadcast.putExtra("REBIND", "REBIND");
							context.sendBroadcast(intentBroadcast);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Silently dropped while service is null; send errors are only logged.
	 */
	public void postTPInfo(String osName, String appId, String tpAppId, String tpToken, int tpStatus) {
		try {
			Message msg = AoeHelper.newTpAuthMessage(clientMessenger,
					osName, appId, tpAppId, tpToken, tpStatus, context.getPackageName());
			if(service != null){
				service.send(msg);
				Log.showTestInfo("AoiSDK", "send postTPInfo");
			}
		} catch (Exception e) {
			Log.showTestInfo("AoiSDK", "send postTPInfo error");
		}
	}

	/**
	 * A missing or zero eventType sends nothing. Otherwise the whole extras bundle becomes the
	 * message data, with the type in arg1.
	 */
	public void sendEventMsg(Bundle extras) {
		try {
			if (service != null && extras != null) {
				int type = extras.getInt("eventType", 0);
				if (type == 0) {
					return;
				}
				Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_EVENT, type, 0);
				msg.replyTo = clientMessenger;
				msg.setData(extras);
				service.send(msg);
				Log.i("AoiSDK", "sendEventMsg");
			}
		} catch (Exception e) {
			Log.showTestInfo("AoiSDK", "sendEventMsg error");
		}
	}

	/**
	 * Collects the running packages in the order of the stored version list, then keeps the first
	 * and returns the rest. For example, stored [A,B,C] with running [C,A] matches [A,C] and
	 * returns [C]. If fewer entries are stored than are running, it returns an empty list.
	 */
	private static List<AoeVersion> selectAoeToClose(List<AoeVersion> allAoeList,
			List<String> runAoeList) {
		List<AoeVersion> closeAoeList = new ArrayList<AoeVersion>();
		if (allAoeList.size() < runAoeList.size()) {
			Log.showTestInfo("AoiSDK", "error allAoeList < runAoeList");
			Log.showTestInfo("AoiSDK", "applist = " + allAoeList.toString());
			Log.showTestInfo("AoiSDK", "applist = " + runAoeList.toString());
			return closeAoeList;
		}
		for (int i = 0; i < allAoeList.size(); i++) {
			String pkgName = allAoeList.get(i).getPkgName();
			if (runAoeList.contains(pkgName)) {
				closeAoeList.add(allAoeList.get(i));
			}
		}
		// Keep the first running one, close the rest
		if (closeAoeList.size() > 0) {
			closeAoeList.remove(0);
		}
		Log.showTestInfo("AoiSDK", "for close aoe = " + closeAoeList.toString());
		return closeAoeList;
	}

	/**
	 * Returns every stored entry except the first running one; for example, stored [A,B,C] with
	 * running [C,A] keeps A and returns [B,C]. closeLowVersionAoe calls it only after
	 * selectAoeToClose returned a non-empty list, so at least one match exists for get(0).
	 */
	private static List<AoeVersion> selectAoeToRebind(List<AoeVersion> allAoeList,
			List<String> runAoeList) {
		List<AoeVersion> aoeList = new ArrayList<AoeVersion>();
		List<AoeVersion> closeAoeList = new ArrayList<AoeVersion>();
		if (allAoeList.size() < runAoeList.size()) {
			Log.showTestInfo("AoiSDK", "error allAoeList < runAoeList");
			Log.showTestInfo("AoiSDK", "applist = " + allAoeList.toString());
			Log.showTestInfo("AoiSDK", "applist = " + runAoeList.toString());
			return aoeList;
		}
		for (int i = 0; i < allAoeList.size(); i++) {
			String pkgName = allAoeList.get(i).getPkgName();
			if (runAoeList.contains(pkgName)) {
				aoeList.add(allAoeList.get(i));
			}
		}
		String versionPkg = aoeList.get(0).getPkgName();
		for (int j = 0; j < allAoeList.size(); j++) {
			String pkgName = allAoeList.get(j).getPkgName();
			if(!versionPkg.equals(pkgName)){
				closeAoeList.add(allAoeList.get(j));
			}
		}
		Log.showTestInfo("AoiSDK", "for close aoe = " + closeAoeList.toString());
		return closeAoeList;
	}

	/**
	 * Acts only when at least two service packages are running and at least one version is stored.
	 * It stops each selected package, then sends a force-rebind broadcast to every stored package
	 * except the one kept running.
	 */
	private void closeLowVersionAoe(){
		Log.showTestInfo("AoiSDK", "=====close Lows Aoe =====");
        List<String> aoeRunningList = AoeUtil.listRunningAoePackages(context);
        if (aoeRunningList.size() < 2) {
            return;
        }Log.showTestInfo("AoiSDK", "run service list size > 1");
        AoeVersionDao dao = AoeVersionDao.getInstance(context);

        List<AoeVersion> allAoeList = dao.queryVersions(true);
        if (allAoeList.size() < 1) {
            return;
        }
        List<AoeVersion> aoeToCloseList = selectAoeToClose(allAoeList, aoeRunningList);
        if (aoeToCloseList.size() == 0) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < aoeToCloseList.size(); i++) {
            AoeVersion aoeVersion = aoeToCloseList.get(i);
            String pkgName = aoeVersion.getPkgName();
            // Versions below 1.2.3 cannot be asked to stop, so their process is killed
            if (AoeUtil.compareVersion(aoeVersion.getVersion(), "1.2.3") < 0) {
                Log.showTestInfo("AoiSDK", "tostopver:" + aoeVersion.getVersion());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    am.killBackgroundProcesses(pkgName);
                }
            } else {
                Log.d("AoiSDK", "closeLowsAoe : " + pkgName);
				Intent intent = new Intent();
				intent.putExtra("aoe_close_target_package", pkgName);
				AoeUtil.sendStopAoeService(context, intent, "debug-rebind");
            }

        }
        aoeToCloseList = selectAoeToRebind(allAoeList, aoeRunningList);
        for (int i = 0; i < aoeToCloseList.size(); i++) {
            AoeVersion aoeVersion = aoeToCloseList.get(i);
            String pkgName = aoeVersion.getPkgName();
            AoeUtil.sendForceRebindBroadcastWithReason(context, pkgName, "low aoe rebind", "reason_messenger_null");
        }
    }

	/**
	 * Registers receivers and starts BindAoeService with no extras; errors are logged and not
	 * rethrown.
	 */
	public static void start(final Context ctx){
		try {
			Log.init(ctx, false);
			ReceiverRegistry.registerReceivers(ctx);
			Intent intent = new Intent(ctx, BindAoeService.class);
			ctx.startService(intent);
			Log.d("AoiSDK", "AoiSDK==>start");

		}catch (Exception e){
			Log.showTestInfo("AoiSDK", "Start Error!!!:"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A rooted device always stores third-party push as disabled, whatever enable says. The debug
	 * flag is applied before Log.init, and the service is started through the third-party push
	 * path instead of a plain startService.
	 */
	public static void start(final Context ctx,boolean enable,boolean debug){
		ReceiverRegistry.registerReceivers(ctx);
		AoiPushSetting.PstSharedPreferences.setTpPushEnabled(ctx,(AoeUtil.isDeviceRooted())? false:enable);
		setDebug(ctx, debug);
		try {
			Log.init(ctx, false);
			TPUtil.getInstance().startService2InitTpPush(ctx,true);
			Log.d("AoiSDK", "AoiSDK==>start");

		}catch (Exception e){
			Log.showTestInfo("AoiSDK", "Start Error!!!:"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A non-empty ROM name is saved as the push type. Initialisation is skipped if that name is
	 * empty, the service is not connected, or push is disabled. If no callback can be created for
	 * the type, push is disabled in preferences so later calls skip.
	 */
	public void initThirdpartyPush(final Context ctx){

		String pushType = AoeUtil.getRomName();
		if (!TextUtils.isEmpty(pushType)) {
			AoiPushSetting.PstSharedPreferences.setTpPushType(ctx, pushType);
		}
		boolean isOpenPush = AoiPushSetting.PstSharedPreferences.isTpPushEnabled(ctx);
		if (TextUtils.isEmpty(pushType) || this.service == null || !isOpenPush) {
			Log.showTestInfo("AoiSDK", "Don't init tpPush");
			return;
		}
		if (mTPCallback == null) {
			mTPCallback = TPManager.getInstance().createCallback(pushType);
			setTPCallback(mTPCallback);
		}
		Log.showTestInfo("AoiSDK", "init tp callback="+mTPCallback+" ,osname=" + pushType);
		if (null != mTPCallback) {
			mTPCallback.tpInit(ctx);
		}else{
			AoiPushSetting.PstSharedPreferences.setTpPushEnabled(ctx, false);
		}
	}

	/**
	 * Asks BindAoeService for a state event; a state event response is passed to onState by
	 * IncomingHandler.
	 */
	public static void QueryState(final Context ctx){
		try {
			Intent intent = new Intent(ctx, BindAoeService.class);
			intent.setAction("com.cmcc.aoe.event");
			intent.putExtra("com.cmcc.aoe.event.type",AOEMessageType.AOE_MESSAGE_EVENT_STATE);
			ctx.startService(intent);

		}catch (Exception e){
			Log.showTestInfo("AoiSDK", "query Error!!!:"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The flag is persisted and applied to Log, and the platform logger is used here so the call
	 * is logged whatever the current debug setting.
	 */
	public static void setDebug(Context ctx, boolean onoff){
		android.util.Log.d("AoiSDK","setdebug in"+onoff+","+ctx.getPackageName());
		AoiPushSetting.PstSharedPreferences.setDebugEnabled(ctx,onoff);
		Log.setDebug(onoff);
	}

	/**
	 * Same path as QueryState with the tick type; tick event responses are only logged.
	 */
	public static void syncMessage(final Context ctx) {
		Log.showTestInfo("AoiSDK", "sync mess");
		try {
			Intent intent = new Intent(ctx, BindAoeService.class);
			intent.setAction("com.cmcc.aoe.event");
			intent.putExtra("com.cmcc.aoe.event.type",AOEMessageType.AOE_MESSAGE_EVENT_TICK);
			ctx.startService(intent);

		}catch (Exception e) {
			Log.showTestInfo("AoiSDK", "sync mess err" + e.getMessage());
			e.printStackTrace();
		}
	}

	public TPCallback getTPCallback() {
		return mTPCallback;
	}

	/**
	 * A non-null value set here stops initThirdpartyPush from creating its own callback.
	 */
	public void setTPCallback(TPCallback mTPCallback) {
		this.mTPCallback = mTPCallback;
	}

}
