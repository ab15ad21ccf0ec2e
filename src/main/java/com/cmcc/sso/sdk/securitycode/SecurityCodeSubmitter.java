package com.cmcc.sso.sdk.securitycode;

class SecurityCodeSubmitter implements PayEditText.OnInputFinishedListener {
		final SsoSecurityCodeActivity activity;
		SecurityCodeSubmitter(SsoSecurityCodeActivity activity){
			this.activity =activity;
		}
		@Override
		public void onInputFinished(String input) {
			// Rebuilt on every submission so toasts sit at the current view offset. It must exist
			// before the request, because ResultHandler uses it.
			activity.toastHelper = new ToastHelper.Builder().setGravityY(activity.getKeyboardOffset()).build();
			activity.showLoading(activity.context);
			// "0" sets a code and "1" verifies one.
			String setMode = activity.setMode ? "0":"1";
			activity.authnHelper.operateSecurityCode(activity.appId, activity.appKey, activity.userName, input, setMode, activity.tokenListener);
		}
	}
