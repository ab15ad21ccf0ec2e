/*
 * Click listener that keeps the activity it was built with and calls its finish on any click.
 */
package com.cmcc.sso.sdk.securitycode;

import android.view.View;

/**
 * Closes the screen without a result.
 */
class CloseIconClickListener implements View.OnClickListener {
	final SsoSecurityCodeActivity activity;

	CloseIconClickListener(SsoSecurityCodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
