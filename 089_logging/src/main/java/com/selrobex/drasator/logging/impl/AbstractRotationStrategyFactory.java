/*
 * Reads a rotation strategy's maximum file count and compression flag from configuration
 * properties.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.logging.FileRotationStrategyFactory;

/**
 * <p>Partial implementation of {@link FileRotationStrategyFactory}.</p>
 */
public abstract class AbstractRotationStrategyFactory implements FileRotationStrategyFactory {

	public int getMaxFileCount(EnhancedProperties theConfig) throws DrasatorException {
		final String aValue = theConfig.getProperty("file.count");
		try {
			// A missing file.count yields -1, which the strategy constructor takes as keeping all
			// files; "5" gives 5.
			return aValue == null ? -1 : Integer.parseInt(aValue);
		}
		catch (NumberFormatException e) {
			// Text that is not an integer, such as "ten", becomes a DrasatorException quoting the
			// raw value.
			throw new DrasatorException("Invalid file count: " + aValue);
		}
	}

	public boolean isCompressionEnabled(EnhancedProperties theConfig) throws DrasatorException {
		// Compression stays off when compress is absent.
		return theConfig.getPropertyAsBoolean("compress", false);
	}
}
