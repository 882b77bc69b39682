package com.selrobex.common.inject;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.spi.Message;
import com.google.inject.util.Types;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;

import com.selrobex.common.util.ServiceLoaders;

/**
 * Guice helpers.
 */
public final class Injectors {

	private Injectors() {
		throw new AssertionError();
	}

	/**
	 * Bind each implementation of the service registered in {@code META-INF/services} into a Guice
	 * set of the service
	 */
	public static <T> void install(final Binder theBinder, final Class<T> theService) {
		ServiceLoaders.install(theBinder, theService);
	}

	/**
	 * The instances in the injector's set of the service, empty if it has none
	 */
	@SuppressWarnings("unchecked")
	public static <T> Set<T> instancesOf(final Injector theInjector, final Class<T> theService) {
		final Key<Set<T>> aKey = (Key<Set<T>>) Key.get(Types.setOf(theService));
		final Binding<Set<T>> aBinding = theInjector.getExistingBinding(aKey);
		return aBinding == null ? Collections.emptySet() : aBinding.getProvider().get();
	}

	/**
	 * Print the errors to {@link System#err}, one a line, with their sources
	 */
	public static void prettyPrintErrors(final Iterable<Message> theErrors) {
		prettyPrintErrors(theErrors, System.err);
	}

	/**
	 * Print the errors, one a line, with their sources
	 */
	public static void prettyPrintErrors(final Iterable<Message> theErrors, final PrintStream theOutput) {
		int aIndex = 1;
		for (Message aError : theErrors) {
			theOutput.printf("%d) %s%n", aIndex++, aError.getMessage());
			for (Object aSource : aError.getSources()) {
				theOutput.printf("     at %s%n", aSource);
			}
			if (aError.getCause() != null) {
				theOutput.printf("     caused by %s%n", aError.getCause());
			}
		}
	}
}
