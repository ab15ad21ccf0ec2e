/*
 * Static entry point that forwards every message to a shared no-op writer, which discards it.
 */
package com.synolor.gegw.aoi.logging;

public class Logger {
	private static LogWriter writer;
	
	static{
		writer = new NoopLogWriter();
	}
	
	public static void log(final String message) {
		writer.write(message);
	}
}
