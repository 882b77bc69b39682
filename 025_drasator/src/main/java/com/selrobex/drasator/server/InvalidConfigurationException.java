package com.selrobex.drasator.server;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorException;

/**
 * Exception indicating that the configuration of the server, a database or a connection is invalid.
 */
public final class InvalidConfigurationException extends DrasatorException {

	public InvalidConfigurationException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * The exception for an invalid setting of the given option, e.g. "Invalid configuration for reasoning: Must be
	 * either 'true' or 'false', but is maybe".
	 */
	public static InvalidConfigurationException create(final Option<?> theOption, final String theReason) {
		return new InvalidConfigurationException(String.format("Invalid configuration for %s: %s", theOption, theReason));
	}
}
