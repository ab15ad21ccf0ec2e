/*
 * Stand-in for the sign-in SDK's listener, which no registry serves: only what this project calls.
 */
package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
	void onGetTokenComplete(JSONObject jsonObject);
}
