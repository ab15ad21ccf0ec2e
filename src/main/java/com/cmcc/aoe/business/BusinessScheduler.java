package com.cmcc.aoe.business;

/**
 * When the kept reports go: once scheduled (daily, or when an app asks), they go as a LOG after
 * the next successful registration; a LOG that fails is tried MAX_RETRY times.
 */
public class BusinessScheduler {

	static final int MAX_RETRY = 3;

	private static long scheduleTime;
	private static int retryCount;

	public static synchronized void runScheduledTask() {
		scheduleTime = System.currentTimeMillis();
	}

	/**
	 * When the reports were scheduled, 0 while they are not.
	 */
	public static synchronized long getScheduleTime() {
		return scheduleTime;
	}

	/**
	 * The reports to send, "" when none is kept.
	 */
	public static String getPendingReport() {
		return BusinessReport.pending();
	}

	public static boolean isReportDisabled() {
		return false;
	}

	/**
	 * Counts a failed LOG; true once MAX_RETRY have failed.
	 */
	public static synchronized boolean isRetryExhausted() {
		return ++retryCount >= MAX_RETRY;
	}

	/**
	 * The reports are done with: sent or given up.
	 */
	public static synchronized void finishReport() {
		BusinessReport.clear();
		scheduleTime = 0;
		retryCount = 0;
	}
}
