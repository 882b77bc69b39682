package com.selrobex.common.timer;

/**
 * Named timers shared by the whole JVM, for measuring code paths while debugging.
 */
public final class GlobalTimer {

	private static final Timers TIMERS = new Timers();

	private GlobalTimer() {
		throw new AssertionError();
	}

	public static Timer start(final String theName) {
		synchronized (TIMERS) {
			return TIMERS.startTimer(theName);
		}
	}

	/**
	 * Stop the timer of the name
	 *
	 * @return the length of the round stopped in milliseconds
	 */
	public static long stop(final String theName) {
		synchronized (TIMERS) {
			return TIMERS.getTimer(theName).stop();
		}
	}

	public static Timers timers() {
		return TIMERS;
	}
}
