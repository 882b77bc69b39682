package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.DrasatorPrimitives;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Pawprints {

	public static final Logger LOGGER = LoggerFactory.getLogger(DrasatorPrimitives.class);

	private Pawprints() {
		throw new AssertionError();
	}

	public static boolean SWALLOW_EXCEPTIONS = true;

	/**
	 * Logs and continues while SWALLOW_EXCEPTIONS is set; otherwise rethrows a DrasatorException as
	 * is and wraps any other cause unchecked.
	 */
	public static void logOrThrow(String theMessage, Exception theCause) {
		if (SWALLOW_EXCEPTIONS) {
			LOGGER.error(theMessage, theCause);
		} else {
			if (theCause instanceof DrasatorException) {
				throw (DrasatorException) theCause;
			} else {
				throw new RuntimeException(theMessage, theCause);
			}
		}
	}
}
