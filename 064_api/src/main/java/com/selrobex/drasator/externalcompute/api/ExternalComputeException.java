/*
 * Checked exception thrown by external compute operations; it wraps a message, a cause, or both,
 * so callers must catch or declare it.
 */
package com.selrobex.drasator.externalcompute.api;

/**
 * Custom exception class for External Compute
 */
public class ExternalComputeException extends Exception {

	public ExternalComputeException(String theS) {
		super(theS);
	}

	public ExternalComputeException(Exception theE) {
		super(theE);
	}

	public ExternalComputeException(Throwable throwable) {
		super(throwable);
	}

	public ExternalComputeException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
