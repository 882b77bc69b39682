package com.selrobex.drasator.cli;

import com.selrobex.drasator.DrasatorException;

/**
* <p>Exception raised by the command line client; falls back to the cause's message when it has none of its own</p>
*/
public final class CliException extends DrasatorException {

	public CliException() {
		super();
	}

	public CliException(String theMessage) {
		super(theMessage);
	}

	public CliException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	public CliException(Throwable theCause) {
		// Uses the cause's toString when the cause has no message, so this constructor never
		// passes a null message.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

	@Override
	public String getMessage() {
		String aMsg = super.getMessage();
		if (aMsg == null) {
			// Reached only when no message was given at construction, as with the no-argument
			// constructor.
			return getCause() != null ? getCause().getMessage() : null;
		}
		return aMsg;
	}
}
