/*
 * Runs when the fourth digit is entered. It rebuilds the activity's toast helper with a Y offset
 * taken from the current layout, shows the loading dialog, and sends the code as a set or verify
 * request according to setMode. The result goes to the activity's tokenListener.
 */
package com.cmcc.sso.sdk.securitycode;

import com.cmcc.sso.sdk.util.SsoSdkConstants;

class SecurityCodeSubmitter implements PayEditText.OnInputFinishedListener {
		final SsoSecurityCodeActivity activity;
		SecurityCodeSubmitter(SsoSecurityCodeActivity activity){
			this.activity =activity;
		}
		@Override
		public void onInputFinished(String input) {
			activity.toastHelper = new ToastHelper.Builder().setGravityY(activity.getKeyboardOffset()).build();
			activity.showLoading(activity.context);
			String operateType = activity.setMode ? SsoSdkConstants.TYPE_SECURITY_CODE_SET : SsoSdkConstants.TYPE_SECURITY_CODE_VERIFY;
			activity.authnHelper.operateSecurityCode(activity.appId, activity.appKey, activity.userName, input, operateType, activity.tokenListener);
		}
	}
