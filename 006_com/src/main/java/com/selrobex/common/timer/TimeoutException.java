package com.selrobex.common.timer;

/**
 * Thrown by {@link Timer#check()} when a timer has run longer than its timeout.
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(final String theMessage) {
		super(theMessage);
	}
}
