/*
 * Checked exception for an ambiguous query; the cause-only constructor reuses the cause's message
 * as its own.
 */
package com.selrobex.drasator.reasoning.blackout;

public class AmbiguousQueryException extends Exception {

	public AmbiguousQueryException() {
		super();
	}

	public AmbiguousQueryException(String message) {
		super(message);
	}

	public AmbiguousQueryException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmbiguousQueryException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
