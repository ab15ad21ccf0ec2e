package com.cmcc.sso.sdk.securitycode;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

/**
 * Opens the page the caller gave in the "descurl" extra, where a forgotten code is reset.
 */
class ForgetPasswordClickListener implements View.OnClickListener {
	final SsoSecurityCodeActivity activity;

	ForgetPasswordClickListener(SsoSecurityCodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!TextUtils.isEmpty(activity.descUrl)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.descUrl)));
		}
	}
}
