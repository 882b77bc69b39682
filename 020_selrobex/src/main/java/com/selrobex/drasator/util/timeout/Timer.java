/*
 * Contract for a named countdown with a timeout that can be paused, restarted, reset, cancelled
 * and queried.
 */
package com.selrobex.drasator.util.timeout;

/**
 * A configurable timer.
 */
public interface Timer {

    String getName();

    long getTimeout();

    long getElapsedTime();

    void pause();

    void start();

    void reset();

    void cancel();

    boolean isStarted();
}
