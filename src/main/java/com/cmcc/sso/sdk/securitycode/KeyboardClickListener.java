package com.cmcc.sso.sdk.securitycode;

import android.view.View;
import android.widget.AdapterView;

/**
 * A digit key appends to the code input and the delete key removes its last digit.
 */
class KeyboardClickListener implements AdapterView.OnItemClickListener {
	final SsoSecurityCodeActivity activity;

	KeyboardClickListener(SsoSecurityCodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 11) {
			activity.codeInput.deleteDigit();
		} else if (position != 9) {
			activity.codeInput.appendDigit(VirtualKeyboard.KEYS[position]);
		}
	}
}
