package com.selrobex.tx.api.logging.recovery;

/**
 * Raised by a recovery context when it can't redo, undo or join the changes of a resource.
 */
public class RecoveryContextException extends Exception {
	private static final long serialVersionUID = 1L;

	public RecoveryContextException(final String theMessage) {
		super(theMessage);
	}

	public RecoveryContextException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
