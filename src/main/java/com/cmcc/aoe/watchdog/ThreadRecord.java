/*
 * Tracks one watched thread for ThreadWatchDog: its kind, any uncaught error it ended with, and an
 * optional time limit measured on the uptime clock from creation. The constructor installs the
 * record as the thread's uncaught-exception handler, replacing any handler set on that thread
 * before.
 */
package com.cmcc.aoe.watchdog;

import android.os.SystemClock;

public class ThreadRecord implements Thread.UncaughtExceptionHandler {
    public enum ThreadKind {
            ETimeOutChecker,
            EStatusMachineChecker,
            EAoeUpMsgSender,
            EAoiGwInfoGetter,
            EAoiGwPasskeyGetter,
            EAoiGwConnection,
            EHeartBeater
    }

    public ThreadKind kind;
    public Thread thread;
    public Throwable uncaughtError = null;
    private long timeoutMillis;
    private long startTime;

    public ThreadRecord(Thread thread, ThreadKind kind, long timeoutMillis) {
            this.kind = kind;
            this.thread = thread;
            this.thread.setUncaughtExceptionHandler(this);
            this.timeoutMillis = timeoutMillis;
            this.startTime = SystemClock.uptimeMillis();
    }

    public void uncaughtException(Thread thread, Throwable ex) {
            this.uncaughtError = ex;
    }

    public boolean isExpired() {
        synchronized(this) {
            // A limit of zero or less, such as the -1 that ThreadWatchDog.registerThread passes,
            // never expires.
            if (timeoutMillis <= 0) {
                return false;
            }
            long currentTime = SystemClock.uptimeMillis();
            if (currentTime < startTime) {
                /* Start time lies ahead of the clock: reset it */
                startTime = 0;
                return false;
            }
            
            // For example, with a start of 1000 and a limit of 5000, at 6000 the difference is
            // exactly 5000 and not expired; at 6001 it is.
            if (currentTime - startTime > timeoutMillis) {
                    return true;
            } else {
                    return false;
            }
        }
    }
}
