package com.selrobex.common.timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named {@link Timer}s.
 */
public class Timers {

	private final Map<String, Timer> mTimers = new LinkedHashMap<>();

	/**
	 * The timer of the name, made if there is none
	 */
	public synchronized Timer getTimer(final String theName) {
		return mTimers.computeIfAbsent(theName, Timer::new);
	}

	/**
	 * Start the timer of the name (made if there is none)
	 *
	 * @return the timer
	 */
	public Timer startTimer(final String theName) {
		return getTimer(theName).start();
	}

	public synchronized Collection<Timer> getTimers() {
		return Collections.unmodifiableCollection(new ArrayList<>(mTimers.values()));
	}

	/**
	 * Reset all the timers
	 */
	public synchronized void resetAll() {
		mTimers.values().forEach(Timer::reset);
	}

	@Override
	public synchronized String toString() {
		return mTimers.values().toString();
	}
}
