/*
 * Exception for invalid connection settings, with two static factories that build its message for
 * an unrecognized property name or a rejected property value.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * Exception indicating that a connection configuration is invalid.
 * 
 */
public final class InvalidConnectionConfigurationException extends DrasatorException {

	public InvalidConnectionConfigurationException(final String theMsg) {
		super(theMsg);
	}

	public static InvalidConnectionConfigurationException unknownProperty(final String theProperty) {
		return new InvalidConnectionConfigurationException("Unrecognized connection property: " + theProperty);
	}

	/**
	 * Format order differs from parameter order, e.g. invalidPropertyValue("ssl", "x", "true,
	 * false") gives "Invalid value 'x' for ssl. Valid values are: true, false".
	 */
	public static InvalidConnectionConfigurationException invalidPropertyValue(final String theProperty, final String theValue, final String theValidValues) {
		return new InvalidConnectionConfigurationException(String.format("Invalid value '%s' for %s. Valid values are: %s", theValue, theProperty, theValidValues));
	}
}
