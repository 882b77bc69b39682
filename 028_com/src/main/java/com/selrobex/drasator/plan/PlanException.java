/*
 * Checked exception thrown when a plan cannot be created, with an optional underlying cause.
 */
package com.selrobex.drasator.plan;

public class PlanException extends Exception {

	public PlanException(final String theMessage) {
		super(theMessage);
	}

	public PlanException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
