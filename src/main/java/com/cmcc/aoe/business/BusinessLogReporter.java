package com.cmcc.aoe.business;

import android.content.Context;

import com.cmcc.aoe.util.Log;

/**
 * The gateway's answer to reports sent as a post of app id 999999999998.
 */
public class BusinessLogReporter {

	public static void onReportSuccess() {
		BusinessScheduler.finishReport();
	}

	/**
	 * The reports stay kept and scheduled until their retries are used up.
	 */
	public static void onReportFailed(Context context, String data) {
		Log.showTestInfo("BusinessLogReporter", "report failed: " + data.length() + " bytes");
		if (BusinessScheduler.isRetryExhausted()) {
			BusinessScheduler.finishReport();
		}
	}
}
