/*
 * Builds a SizeRotationStrategy from the "limit" configuration property, turning a missing or
 * unparsable value into a DrasatorException.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.logging.FileRotationStrategyFactory;

public class SizeRotationStrategyFactory implements FileRotationStrategyFactory {

	@Override
	public String getKey() {
		return "size";
	}

	@Override
	public SizeRotationStrategy create(EnhancedProperties theConfig) throws DrasatorException {
		final String aValue = theConfig.getProperty("limit");
		if (aValue == null) {
			throw new DrasatorException("Missing size limit value");
		}
		try {
			// Any exception here, such as a NumberFormatException for "10MB" or for a value past
			// the long range, is reported with the offending text.
			return new SizeRotationStrategy(Long.parseLong(aValue));
		}
		catch (Exception e) {
			throw new DrasatorException("Invalid size limit value: " + aValue);
		}
	}
}
