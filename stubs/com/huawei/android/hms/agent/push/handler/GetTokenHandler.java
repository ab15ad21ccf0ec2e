/*
 * Stand-in for the phone vendor's mobile services agent: the result of asking for a token; the
 * token itself comes to the app's PushReceiver.
 */
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {
	void onResult(int rtnCode, TokenResult tokenResult);
}
