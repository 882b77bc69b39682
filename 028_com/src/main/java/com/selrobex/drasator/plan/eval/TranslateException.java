package com.selrobex.drasator.plan.eval;

/**
 * An exception to indicate that a plan could not be translated into an operator.
 */
public class TranslateException extends ExecutionException {
	
	public TranslateException(final String theMsg) {
		super(theMsg);
	}

	public TranslateException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}

	public TranslateException(Throwable theCause) {
		// Falls back to the cause's toString when it has no message, so the message is never null.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
