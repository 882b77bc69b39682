/*
 * Runs Drasator.initialize and, when Guice injector creation fails, prints each error message to
 * standard error followed by a "--" line.
 */
package com.selrobex.drasator;

import com.google.inject.CreationException;
import com.google.inject.spi.Message;

/**
 * Prints each Guice configuration error from Drasator.initialize, separated by "--" lines.
 */
public class TestCatchGuiceErrors {

	public static void main(final String[] args) throws Exception {
		try {
			Drasator.initialize();
		}
		catch (ExceptionInInitializerError e) {
			// A CreationException raised during static initialization arrives wrapped in
			// ExceptionInInitializerError; any other cause is rethrown unchanged.
			if (!(e.getCause() instanceof CreationException)) {
				throw e;
			}

			CreationException ex = (CreationException) e.getCause();

			for (Message aMsg : ex.getErrorMessages()) {
				System.err.println(aMsg.getMessage());
				System.err.println("--");
			}
		}
		catch (CreationException ex) {
			for (Message aMsg : ex.getErrorMessages()) {
				System.err.println(aMsg.getMessage());
				System.err.println("--");
			}
		}
		catch (Exception t) {
			// Prints only the exception's class before rethrowing it.
			System.err.println(t.getClass());
			throw t;
		}
	}
}
