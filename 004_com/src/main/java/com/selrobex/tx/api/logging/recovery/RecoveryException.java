package com.selrobex.tx.api.logging.recovery;

/**
 * Raised when a transaction could not be recovered; carries the {@link RecoveryError} that says why.
 */
public final class RecoveryException extends Exception {
	private static final long serialVersionUID = 1L;

	private final RecoveryError mError;

	public RecoveryException(final RecoveryError theError) {
		super(theError.getMessage());
		mError = theError;
	}

	public RecoveryException(final RecoveryError theError, final Throwable theCause) {
		super(theError.getMessage(), theCause);
		mError = theError;
	}

	public RecoveryError getError() {
		return mError;
	}
}
