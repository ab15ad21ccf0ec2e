/*
 * Holds a retry delay that grows by a factor on each failure and is read back with a two-minute
 * cap. With the default constructor (30 s, factor 1), each increaseDelay doubles it: 30000, 60000,
 * 120000, 240000 ms, though getCurrentDelay never returns more than 120000. reset restores the
 * initial delay.
 */
package com.cmcc.aoe.service;

public class BackoffPolicy {
    private final int initDelay;
    private final int maxRetries;
    private final float backoffFactor;
    /**
     * Volatile so that a delay written by one thread is seen when another thread reads it.
     */
    private volatile int currentDelay;
    private int retryCount = 0;
    private int shortDelay = 3 * 1000;

    public BackoffPolicy(int initDelay, int maxRetries, float backoffMultiplier) {
        this.initDelay = initDelay;
        this.currentDelay = initDelay;
        this.maxRetries = maxRetries;
        this.backoffFactor = backoffMultiplier;
    }

    public BackoffPolicy() {
        this(30000, 3, 1);
    }

    public int getCurrentDelay() {
        // 2 * 6 * 10000 is 120000 ms; only the value returned is capped, and the stored delay
        // keeps growing.
        if (2 * 6 * 10000 <= this.currentDelay) { // 2 min
            return 2 * 6 * 10000;
        } else {
            return this.currentDelay;
        }
    }

    public void useShortDelay() {
        this.shortDelay = 5 * 1000;
    }

    public void increaseDelay() {
        retryCount++;
        // The new delay is delay * (1 + factor), cast to int; a factor of 0.5 turns 30000 into
        // 45000.
        currentDelay = (int) (currentDelay + currentDelay * this.backoffFactor);
    }

    public void reset() {
        this.currentDelay = initDelay;
        retryCount = 0;
    }
}
