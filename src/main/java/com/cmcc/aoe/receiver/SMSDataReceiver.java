package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.util.SimUtil;
import com.cmcc.aoe.util.SmsUtil;

/**
 * A data SMS to port 16861 is the gateway's answer to the registration SMS: the SIM's mobile key.
 */
public class SMSDataReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = SmsUtil.getSmsContent(context, intent);
		if (!TextUtils.isEmpty(key)) {
			AoiPushSetting.updateMobileKey(context, SimUtil.getSubscriberId(context), key.trim());
		}
	}
}
