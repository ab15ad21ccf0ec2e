package com.cmcc.aoe.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.util.Log;

/**
 * com.cmcc.aoe.business.report: an app's report (key the report type, value its time, with appId
 * and for pushes taskId and msgId) is kept; key "report" schedules the kept reports to be sent.
 */
public class BusinessReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = intent.getStringExtra("key");
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if ("report".equals(key)) {
			BusinessScheduler.runScheduledTask();
			return;
		}
		String appId = intent.getStringExtra("appId");
		AoeApp app = appId == null ? null : AoeAppStore.getInstance(context).getByAppId(appId);
		String data = BusinessReport.buildReportData(key, intent.getStringExtra("value"),
				intent.getStringExtra("taskId"), intent.getStringExtra("msgId"));
		if (!data.isEmpty()) {
			BusinessReport.report(appId, app == null ? "" : app.getToken(), data);
			Log.showTestInfo("BusinessReceiver", "report kept: " + key);
		}
	}
}
