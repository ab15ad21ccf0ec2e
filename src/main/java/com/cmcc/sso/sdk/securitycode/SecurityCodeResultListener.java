/*
 * Turns a token result JSON into a message for the activity's handler: what 0 means success, 1
 * means error and 2 means warning, and obj is a localized string. Any result other than 102000 is
 * first forwarded to the static tokenCallback; on success the activity reports back later, in
 * finishWithResult.
 */
package com.cmcc.sso.sdk.securitycode;

import android.os.Message;

import com.cmcc.sso.sdk.R;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.sdk.util.LogUtil;
import com.cmcc.sso.sdk.util.SsoSdkConstants;

import org.json.JSONObject;

class SecurityCodeResultListener implements TokenListener{
		final SsoSecurityCodeActivity activity;

		SecurityCodeResultListener(SsoSecurityCodeActivity activity){
			this.activity =activity;
		}
		@Override
		public void onGetTokenComplete(JSONObject obj) {
			LogUtil.info( "SsoSecurityCodeActivity", obj + "");
			// Returns without posting anything, so the handler never runs to dismiss the loading
			// dialog.
			if (null == obj) {
				return;
			}

			// A missing result code reads as -1 and falls through to the last branch, an error
			// toast asking the user to retry.
			int resultCode = obj.optInt(SsoSdkConstants.VALUES_KEY_RESULT_CODE, -1);
			//非102000（成功） 将结果回传给调用方
			if (resultCode != 102000 && SsoSecurityCodeActivity.tokenCallback != null) {
				SsoSecurityCodeActivity.tokenCallback.onGetTokenComplete(obj);
			}
			if (resultCode == 102000) {
				if(activity.setMode) {
					activity.handler.sendMessage(Message.obtain(activity.handler, 0, activity.getString(R.string.sso_string_seccode_set_success)));
				}else{
					activity.handler.sendMessage(Message.obtain(activity.handler, 0, activity.getString(R.string.sso_string_seccode_valify_success)));
				}

			} else if(resultCode == 102101 || resultCode == 102102) {
				activity.handler.sendMessage(Message.obtain(activity.handler, 2, activity.getString(R.string.sso_string_net_system_exception)));
			} else if(resultCode == 103154){
				activity.handler.sendMessage(Message.obtain(activity.handler, 2, activity.getString(R.string.sso_string_operator_limited)));
			} else if(resultCode == 103153){
				activity.handler.sendMessage(Message.obtain(activity.handler, 1, activity.getString(R.string.sso_string_seccode_error)));
			}else {
				activity.handler.sendMessage(Message.obtain(activity.handler, 1, activity.getString(R.string.sso_string_service_exception_retry)));
			}
		}

	}
