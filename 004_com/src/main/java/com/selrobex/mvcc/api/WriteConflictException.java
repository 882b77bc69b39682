package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * Raised when a transaction's write conflicts with the write of another transaction that the first
 * can't see, e.g. two transactions dropping the same database.
 */
public class WriteConflictException extends IOException {
	private static final long serialVersionUID = 1L;

	public WriteConflictException(final String theMessage) {
		super(theMessage);
	}

	public WriteConflictException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
