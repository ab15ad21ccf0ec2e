package com.cmcc.aoe.business;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The business reports waiting to go to the gateway, one line each: "type|appid|token|data".
 */
public class BusinessReport {

	static final int MAX_REPORTS = 100;

	private static final List<String> reports = new ArrayList<String>();

	/**
	 * "code|time", or "" when either is missing.
	 */
	public static String buildReportCode(String code, String time) {
		return TextUtils.isEmpty(code) || TextUtils.isEmpty(time) ? "" : code + "|" + time;
	}

	/**
	 * "code|time|taskId|msgId", or "" without a code or time.
	 */
	public static String buildReportData(String code, String time, String taskId, String msgId) {
		String reportCode = buildReportCode(code, time);
		return reportCode.isEmpty() ? "" : reportCode + "|" + taskId + "|" + msgId;
	}

	/**
	 * A third-party push message's content: "jId|appName|appId|osVersion".
	 */
	public static String formatContent(String jId, String appName, String appId, String osVersion) {
		return TextUtils.isEmpty(jId) ? "" : jId + "|" + appName + "|" + appId + "|" + osVersion;
	}

	public static void sendReport(String appId, String token, String code) {
		report(appId, token, code);
	}

	public static void report(String appId, String token, String data) {
		saveReport(appId, token, data);
	}

	/**
	 * Keeps a report; the oldest goes once MAX_REPORTS are kept. Returns how many are kept.
	 */
	public static int saveReport(String type, String id, String content) {
		synchronized (reports) {
			if (reports.size() >= MAX_REPORTS) {
				reports.remove(0);
			}
			reports.add(type + "|" + id + "|" + content);
			return reports.size();
		}
	}

	/**
	 * The kept reports, one per line, or "".
	 */
	static String pending() {
		synchronized (reports) {
			return TextUtils.join("\n", reports);
		}
	}

	static void clear() {
		synchronized (reports) {
			reports.clear();
		}
	}
}
