package com.cmcc.aoe.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.db.AoiDataMsg;
import com.cmcc.aoe.db.AoiDataMsgDao;
import com.cmcc.aoe.sdk.AOEMessageType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the gateway's results to the apps' Messengers in AoeService.messengersByAppId, in the
 * message numbers and bundle keys that AoiSDK reads; what can't be handed on is stored and the app
 * woken.
 */
public class ProcessorUtil {

	/**
	 * Message 2: the registration's result. type "reg" carries the token (errorCode 200); any other
	 * type (NO_NETWORK, MSG_UP_FULL, POSTFAILD) is a failure. extra is the app id the gateway knew
	 * the app by, when that differs (taskId).
	 */
	public static void callbackReg(Context context, String appId, String type, String token, String extra)
			throws RemoteException {
		Bundle bundle = new Bundle();
		bundle.putString("appid", appId);
		bundle.putInt("errorCode", "reg".equals(type) ? 200 : -1);
		bundle.putString("type", type);
		bundle.putString("token", token);
		bundle.putString("taskId", extra);
		send(context, appId, AOEMessageType.AOE_MESSAGE_REG_RSP, 0, bundle);
	}

	/**
	 * Message 5: a pushed message.
	 */
	public static void callbackNoti(Context context, String appId, int pushType, String pushProperty, String type,
			byte[] data, String msgId, String taskId) throws RemoteException {
		Bundle bundle = new Bundle();
		bundle.putString("appid", appId);
		bundle.putInt("errorCode", 200);
		bundle.putString("type", type);
		bundle.putString("notifyData", data == null ? "" : new String(data, StandardCharsets.UTF_8));
		bundle.putInt("PushType", pushType);
		bundle.putString("PushProperty", pushProperty);
		bundle.putString("msgId", msgId);
		bundle.putString("taskId", taskId);
		send(context, appId, AOEMessageType.AOE_MESSAGE_NOTIFY, 0, bundle);
	}

	/**
	 * Message 8 for a post's result, 9 for a push switch's; a type ending in SUCC is errorCode 200.
	 * A timed-out registration ("regFAILED") is the registration's result, message 2.
	 */
	public static void callbackResult(Context context, String appId, String type, byte[] data, String statusCode)
			throws RemoteException {
		if (type.startsWith("reg")) {
			callbackReg(context, appId, type, null, null);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("appid", appId);
		bundle.putInt("errorCode", type.endsWith("SUCC") ? 200 : -1);
		bundle.putString("type", type);
		bundle.putString("statusCode", statusCode);
		bundle.putByteArray("postData", data);
		send(context, appId, type.startsWith("PSTA") ? 9 : AOEMessageType.AOE_MESSAGE_POST_RSP, 0, bundle);
	}

	/**
	 * Message 25: the result of removing an app; null is -1.
	 */
	public static void callbackErrorCode(Context context, String appId, Integer errorCode) throws RemoteException {
		Bundle bundle = new Bundle();
		bundle.putString("appid", appId);
		bundle.putInt("errorCode", errorCode == null ? -1 : errorCode);
		send(context, appId, AOEMessageType.AOE_MESSAGE_UNREG_RSP, 0, bundle);
	}

	/**
	 * Keeps a result for an app that can't be reached, and wakes the app to bind again; it gets
	 * the result when it asks (event 69).
	 */
	public static void saveAndWakeup(Context context, String appId, String type, byte[] data, String pushProperty,
			String pushType, String msgId, String taskId) {
		AoiDataMsg msg = new AoiDataMsg();
		msg.setAppId(appId);
		msg.setType(type);
		msg.setContent(data);
		msg.setPushProperty(pushProperty);
		msg.setPushType(pushType);
		msg.setMsgId(msgId);
		msg.setTaskId(taskId);
		AoiDataMsgDao.getInstance(context).insertMsg(msg);
		String pkg = AoeUtil.findPackageByAppId(context, appId);
		AoeUtil.sendForceRebindBroadcast(context, pkg == null ? context.getPackageName() : pkg, "saveAndWakeup");
	}

	/**
	 * The tokens of a REG response, "appid,token;appid,token", as [appid, token] pairs.
	 */
	public static String[][] parsePairs(String tokens) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String pair : tokens.split(";")) {
			String[] parts = pair.trim().split(",", 2);
			if (parts.length == 2 && !parts[0].isEmpty()) {
				pairs.add(parts);
			}
		}
		return pairs.toArray(new String[0][]);
	}

	private static void send(Context context, String appId, int what, int arg1, Bundle bundle) throws RemoteException {
		Messenger messenger = AoeService.messengersByAppId.get(AoeUtil.getAoeVersionKey(context, appId));
		if (messenger == null) {
			for (Map.Entry<String, Messenger> entry : AoeService.messengersByAppId.entrySet()) {
				if (entry.getKey().equals(appId) || entry.getKey().startsWith(appId + "_")) {
					messenger = entry.getValue();
				}
			}
		}
		if (messenger == null) {
			throw new RemoteException("no client for " + appId);
		}
		Message message = Message.obtain(null, what, arg1, 0);
		message.setData(bundle);
		messenger.send(message);
	}
}
