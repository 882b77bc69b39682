package com.selrobex.drasator.util.timeout;

/**
 * In the Quartz implementation each timer's name keys its scheduled job, so live timers need
 * distinct names. Timeouts there are milliseconds.
 */
public interface TimerManager {

    /**
     * Returns the default timeout.
     *
     * @return default timeout
     */
    long getDefaultTimeout();

    /**
     * Creates a new timer with the default timeout period.
     *
     * @param theName the name of the timer
     * @param theTimeoutAction the action to execute when a timeout occurrs
     * @return the new timer
     */
    Timer newTimer(final String theName, final Runnable theTimeoutAction);

    /**
     * Creates a new timer with a specific timeout period.
     *
     * @param theName the name of the timer
     * @param theTimeout the timeout period
     * @param theTimeoutAction the action to execute when a timeout occurrs
     * @return the new timer
     */
    Timer newTimer(final String theName, final long theTimeout, final Runnable theTimeoutAction);
}
