/*
 * Log sink that ignores every message it receives.
 */
package com.synolor.gegw.aoi.logging;

public class NoopLogWriter implements LogWriter {
    @Override
    public void write(String message) {

    }
}
