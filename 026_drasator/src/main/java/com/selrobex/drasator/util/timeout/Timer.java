package com.selrobex.drasator.util.timeout;

/**
 * In the Quartz implementation, times are milliseconds. A paused timer reports zero elapsed time
 * and cannot expire until started again.
 */
public interface Timer {

    /**
     * Returns the name that was assigned to this timer.
     *
     * @return the name that was assigned to this timer
     */
    String getName();

    /**
     * Returns the timeout that was specified to the timer.
     *
     * @return the timeout
     */
    long getTimeout();

    /**
     * Returns the time for which the timer has been running since it was last started
     *
     * @return the elapsed time
     */
    long getElapsedTime();

    /**
     * Pause the timer. This stops it from timing out.
     */
    void pause();

    /**
     * Start the timer.
     */
    void start();

    /**
     * Reset the timer clock to this point.
     */
    void reset();

    /**
     * Cancels the timer. It is no longer usable after this call.
     */
    void cancel();

}
