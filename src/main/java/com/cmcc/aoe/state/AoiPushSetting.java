package com.cmcc.aoe.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcc.aoe.state.token.DeviceTokenUtil;

/**
 * The SDK's settings, in SharedPreferences: the LID, the gateway and its passkey, what the
 * gateway configured, and (PstSharedPreferences) the app-facing and third-party push settings.
 */
public class AoiPushSetting {

	/**
	 * At most this many connects within CONNECT_WINDOW.
	 */
	static final int MAX_CONNECTS = 60;
	static final long CONNECT_WINDOW = 60 * 60 * 1000L;

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("aoi_push_setting", Context.MODE_PRIVATE);
	}

	/**
	 * The LID this client registers with. An app with its own private service uses its device
	 * token (the LID and its package) once one is saved.
	 */
	public static String readLidFace(Context context, boolean isPrivate, String defaultValue) {
		if (isPrivate) {
			String deviceToken = DeviceTokenUtil.getDeviceToken(context);
			if (!TextUtils.isEmpty(deviceToken)) {
				return deviceToken;
			}
		}
		return prefs(context).getString("lid", defaultValue);
	}

	/**
	 * The LID is written once and kept.
	 */
	public static void updateLid(String lid, Context context) {
		if (!prefs(context).contains("lid")) {
			prefs(context).edit().putString("lid", lid).commit();
		}
	}

	public static AoiGwInfo readAoiGwInfo(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains("gw_host")) {
			return null;
		}
		return new AoiGwInfo(prefs.getString("gw_host", null), prefs.getInt("gw_port", 0),
				prefs.getInt("gw_ssl_port", 0), prefs.getString("gw_address", ""));
	}

	public static void updateAoiGwInfo(AoiGwInfo info, Context context) {
		prefs(context).edit().putString("gw_host", info.getHost()).putInt("gw_port", info.getPushPort())
				.putInt("gw_ssl_port", info.getSslPort()).putString("gw_address", info.getGwAddress()).commit();
	}

	public static void delAOIGwInfo(Context context) {
		prefs(context).edit().remove("gw_host").remove("gw_port").remove("gw_ssl_port").remove("gw_address").commit();
	}

	/**
	 * The passkey as a hex string, null before the passkey service gave one.
	 */
	public static String readAoiGwPasskey(Context context) {
		return prefs(context).getString("gw_passkey", null);
	}

	public static void updateAoiGwPasskey(Context context, String passkey) {
		prefs(context).edit().putString("gw_passkey", passkey).commit();
	}

	public static String readAOPVersion(Context context) {
		return prefs(context).getString("aop_version", null);
	}

	public static void updateAOPVersion(String version, Context context) {
		prefs(context).edit().putString("aop_version", version).commit();
	}

	/**
	 * The heartbeat interval in seconds that the gateway gave, 0 for the default.
	 */
	public static long readHeartBeatTime(Context context) {
		return prefs(context).getInt("heartbeat_time", 0);
	}

	public static void updateHeartBeatTime(int seconds, Context context) {
		prefs(context).edit().putInt("heartbeat_time", seconds).commit();
	}

	public static void updateInterval(String interval, Context context) {
		prefs(context).edit().putString("reg_interval", interval).commit();
	}

	/**
	 * Seconds to wait for a registration's answer, as the gateway configured it.
	 */
	public static String readRetry(Context context) {
		return prefs(context).getString("reg_retry", null);
	}

	public static void updateRetry(String retry, Context context) {
		prefs(context).edit().putString("reg_retry", retry).commit();
	}

	/**
	 * Set once a REG was answered 200; until then the full user agent goes with each REG.
	 */
	public static String readFusionREG(Context context) {
		return prefs(context).getString("fusion_reg", null);
	}

	public static void updateFusionREG(String reg, Context context) {
		prefs(context).edit().putString("fusion_reg", reg).commit();
	}

	/**
	 * 1 once an app started the SDK itself, which lets it run even where aoe_network_state is "n".
	 */
	public static int readAoiInit(Context context) {
		return prefs(context).getInt("aoi_init", 0);
	}

	public static void updateAoiInit(int init, Context context) {
		prefs(context).edit().putInt("aoi_init", init).commit();
	}

	/**
	 * The mobile key of a China Mobile IMSI, as CacheManager keeps it.
	 */
	public static String getMobileKey(Context context, String imsi) {
		return prefs(context).getString("mobile_key_" + imsi, null);
	}

	public static void updateMobileKey(Context context, String imsi, String key) {
		prefs(context).edit().putString("mobile_key_" + imsi, key).commit();
	}

	/**
	 * The number that wake-up and registration SMS go to, when the DNS set one.
	 */
	public static String readDnsSMS(Context context) {
		return prefs(context).getString("dns_sms", null);
	}

	/**
	 * 1 once sending an SMS failed on this device.
	 */
	public static int readSendMessageFailed(Context context) {
		return prefs(context).getInt("send_message_failed", 0);
	}

	/**
	 * True when more than MAX_CONNECTS connects were made within the last CONNECT_WINDOW.
	 */
	public static boolean isConnectTooMuch(Context context) {
		SharedPreferences prefs = prefs(context);
		return System.currentTimeMillis() - prefs.getLong("connect_window_start", 0) < CONNECT_WINDOW
				&& prefs.getInt("connect_count", 0) >= MAX_CONNECTS;
	}

	/**
	 * Drops what the gateway gave: its address, passkey, configuration and registration, so the
	 * next start asks the DNS again. The LID stays.
	 */
	public static void delete(Context context) {
		String lid = prefs(context).getString("lid", null);
		SharedPreferences.Editor editor = prefs(context).edit().clear();
		if (lid != null) {
			editor.putString("lid", lid);
		}
		editor.commit();
	}

	public static class PstSharedPreferences {

		static SharedPreferences prefs(Context context) {
			return context.getSharedPreferences("aoi_pst_setting", Context.MODE_PRIVATE);
		}

		static String getString(Context context, String key) {
			return prefs(context).getString(key, "");
		}

		static void putString(Context context, String key, String value) {
			prefs(context).edit().putString(key, value).commit();
		}

		public static void addConnectCount(Context context, int count) {
			SharedPreferences settings = AoiPushSetting.prefs(context);
			long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = settings.edit();
			if (now - settings.getLong("connect_window_start", 0) >= CONNECT_WINDOW) {
				editor.putLong("connect_window_start", now).putInt("connect_count", count);
			} else {
				editor.putInt("connect_count", settings.getInt("connect_count", 0) + count);
			}
			editor.commit();
		}

		public static long getLastHeartbeatTime(Context context) {
			return prefs(context).getLong("last_heartbeat_time", 0);
		}

		public static void setLastHeartbeatTime(Context context, long time) {
			prefs(context).edit().putLong("last_heartbeat_time", time).commit();
		}

		public static void saveHeartbeatStartTime(Context context, long time) {
			prefs(context).edit().putLong("heartbeat_start_time", time).commit();
		}

		public static int getForegroundId(Context context) {
			return prefs(context).getInt("foreground_id", 1);
		}

		public static void saveForegroundId(Context context, int foregroundId) {
			prefs(context).edit().putInt("foreground_id", foregroundId).commit();
		}

		public static String getChannelId(Context context) {
			return getString(context, "channel_id");
		}

		public static void saveChannelId(Context context, String channelId) {
			putString(context, "channel_id", channelId);
		}

		public static boolean readDebugSwitch(Context context) {
			return prefs(context).getBoolean("debug", false);
		}

		public static void setDebugEnabled(Context context, boolean enabled) {
			prefs(context).edit().putBoolean("debug", enabled).commit();
		}

		/**
		 * The app's token from its last registration.
		 */
		public static String getToken(Context context) {
			return getString(context, "token");
		}

		public static void saveToken(Context context, String token) {
			putString(context, "token", token);
		}

		public static void saveOpenId(Context context, String openId) {
			putString(context, "open_id", openId);
		}

		public static boolean isNotificationEnabled(Context context) {
			return prefs(context).getBoolean("notification_enabled", true);
		}

		public static boolean isNotifyDataEnabled(Context context) {
			return prefs(context).getBoolean("notify_data_enabled", true);
		}

		public static boolean isTpPushEnabled(Context context) {
			return prefs(context).getBoolean("tp_push_enabled", false);
		}

		public static void setTpPushEnabled(Context context, boolean enabled) {
			prefs(context).edit().putBoolean("tp_push_enabled", enabled).commit();
		}

		/**
		 * The ROM name of the phone vendor whose push is used (MIUI, EMUI, FLYME, ...).
		 */
		public static String getTpPushType(Context context) {
			return getString(context, "tp_push_type");
		}

		public static void setTpPushType(Context context, String romName) {
			putString(context, "tp_push_type", romName);
		}

		/**
		 * Empty while the vendor push started without an error.
		 */
		public static String getTPPushErrorFlag(Context context) {
			return getString(context, "tp_push_error");
		}

		public static void setTPPushErrorFlag(Context context, String errorCode) {
			putString(context, "tp_push_error", errorCode);
		}

		public static String getTPToken(Context context) {
			return getString(context, "tp_token");
		}

		public static void setTPToken(Context context, String token) {
			putString(context, "tp_token", token);
		}

		/**
		 * "1" while a vendor token's post waits for its answer, empty once it is posted.
		 */
		public static String getTPTokenFlag(Context context) {
			return getString(context, "tp_post_flag");
		}

		public static void setTPPostFlag(Context context, String flag) {
			putString(context, "tp_post_flag", flag);
		}
	}
}
