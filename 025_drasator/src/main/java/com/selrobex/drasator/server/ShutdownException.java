package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * Exception indicating that an operation was refused or stopped because the server is shutting down.
 */
public final class ShutdownException extends DrasatorException {

	public ShutdownException(final String theMessage) {
		super(theMessage);
	}
}
