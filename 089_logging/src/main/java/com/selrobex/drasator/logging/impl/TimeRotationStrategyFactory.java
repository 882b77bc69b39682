/*
 * Builds a TimeRotationStrategy from the "interval" property, read by Durations.parse, treated as
 * milliseconds and required to be at least one hour; every failure surfaces as a
 * DrasatorException.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.common.base.Durations;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.logging.FileRotationStrategyFactory;
import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;

public class TimeRotationStrategyFactory implements FileRotationStrategyFactory {

	// At least 1 hour
	private static final long MIN_DURATION = TimeUnit.HOURS.toMillis(1);

	@Override
	public String getKey() {
		return "time";
	}

	@Override
	public TimeRotationStrategy create(EnhancedProperties theConfig) throws DrasatorException {
		final String aValue = theConfig.getProperty("interval");
		if (aValue == null) {
			throw new DrasatorException("Missing time interval value");
		}
		try {
			long aRotationTime = Durations.parse(aValue);
			// The floor also keeps the interval nonzero, which TimeRotationStrategy divides by.
			if (aRotationTime < MIN_DURATION) {
				throw new DrasatorException("Time interval value too small: " + aValue);
			}
			return new TimeRotationStrategy(aRotationTime);
		}
		catch (Exception e) {
			// Rethrows the too-small error unchanged so its message is not replaced by the generic
			// one below.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException("Invalid time interval value: " + aValue);
		}
	}
}
