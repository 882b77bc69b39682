/*
 * Checked exception for reasoning failures.
 */
package com.selrobex.drasator.reasoning;

public class ReasoningException extends Exception {

	public ReasoningException() {
		super();
	}

	public ReasoningException(String message) {
		super(message);
	}

	public ReasoningException(Throwable cause) {
		// When the cause has no message, its toString becomes this exception's message.
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public ReasoningException(String message, Throwable cause) {
		super(message, cause);
	}

}
