/*
 * Defines the one sink that Logger hands each log message to.
 */
package com.synolor.gegw.aoi.logging;

public interface LogWriter {
    void write(final String message);
}
