package com.cmcc.aoe.business;

import android.content.Context;

/**
 * Reports whose LOG got no answer in time count as failed.
 */
public class ReportHelper {

	public static void handleTimeout(Context context, String data) {
		BusinessLogReporter.onReportFailed(context, data);
	}
}
