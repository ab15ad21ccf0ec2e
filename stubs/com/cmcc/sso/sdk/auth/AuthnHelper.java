/*
 * Stand-in for the sign-in service's client, which is not rebuilt here: only the members this
 * project calls. It answers on a thread of its own through the listener, with the result codes
 * the project handles, computed from what it is given: a security code set in mode "0" is the one
 * mode "1" accepts, five wrong codes in a row limit the user, and no network gives 102101.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cmcc.sso.sdk.util.Md5Hasher;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {

	static final int SUCCESS = 102000;
	static final int NETWORK_ERROR = 102101;
	static final int WRONG_CODE = 103153;
	static final int LIMITED = 103154;
	static final int MAX_WRONG_CODES = 5;

	private final Context context;
	private boolean logEnabled;

	public AuthnHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public void enableLog(boolean enable) {
		logEnabled = enable;
	}

	/**
	 * Gives a token for the app and the phone's sign-in.
	 */
	public void getAccessToken(final String appId, final String appKey, String userName, final String loginType,
			final TokenListener listener) {
		answer(listener, new Answer() {
			@Override
			public JSONObject get() throws JSONException {
				JSONObject result = new JSONObject().put("resultCode", SUCCESS);
				result.put("authType", loginType);
				return result.put("token", Md5Hasher.hashString(appId + appKey + System.nanoTime()));
			}
		});
	}

	/**
	 * Mode "0" sets the user's code, mode "1" verifies it.
	 */
	public void operateSecurityCode(String appId, String appKey, final String userName, final String code,
			final String mode, final TokenListener listener) {
		final SharedPreferences codes = context.getSharedPreferences("sso_stand_in_" + appId, Context.MODE_PRIVATE);
		answer(listener, new Answer() {
			@Override
			public JSONObject get() throws JSONException {
				int wrong = codes.getInt(userName + ".wrong", 0);
				int resultCode;
				if ("0".equals(mode)) {
					codes.edit().putString(userName, Md5Hasher.hashString(code)).putInt(userName + ".wrong", 0).commit();
					resultCode = SUCCESS;
				} else if (wrong >= MAX_WRONG_CODES) {
					resultCode = LIMITED;
				} else if (Md5Hasher.hashString(code).equals(codes.getString(userName, null))) {
					codes.edit().putInt(userName + ".wrong", 0).commit();
					resultCode = SUCCESS;
				} else {
					codes.edit().putInt(userName + ".wrong", wrong + 1).commit();
					resultCode = WRONG_CODE;
				}
				return new JSONObject().put("resultCode", resultCode);
			}
		});
	}

	private interface Answer {
		JSONObject get() throws JSONException;
	}

	private void answer(final TokenListener listener, final Answer answer) {
		new Thread() {
			@Override
			public void run() {
				JSONObject result;
				try {
					NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
							.getActiveNetworkInfo();
					result = network == null || !network.isConnected()
							? new JSONObject().put("resultCode", NETWORK_ERROR) : answer.get();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				if (logEnabled) {
					Log.d("AuthnHelper", result.toString());
				}
				listener.onGetTokenComplete(result);
			}
		}.start();
	}
}
