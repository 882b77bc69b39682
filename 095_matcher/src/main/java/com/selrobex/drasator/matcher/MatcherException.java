/*
 * Reports matcher failures as a DrasatorException.
 */
package com.selrobex.drasator.matcher;

import com.selrobex.drasator.DrasatorException;

public class MatcherException extends DrasatorException {
	
	public MatcherException(String theMsg) {
		super(theMsg);
	}
	
	public MatcherException(String theMsg, Throwable theCause) {
		super(theMsg, theCause);
	}
	
	public MatcherException(Throwable theCause) {
		// A cause with no message falls back to its toString, so the message is not left null.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

}
