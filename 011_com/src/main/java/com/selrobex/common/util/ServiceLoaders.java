/*
 * Finds a service's implementations through the provider files under META-INF/services, either as
 * instances made by ServiceLoader, as classes loaded without initialisation, or as Guice
 * multibindings built from those classes. Every public method picks its loader through
 * classLoader, which tries the thread's context loader first, so instances, classes and bindings
 * come from the same loader. classesOf parses the files itself in classNames and resolves each
 * name, and install binds each resolved class, so Guice, not this code, creates the instances.
 */
package com.selrobex.common.util;

import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Reads the implementations registered for a service in {@code META-INF/services} files.
 */
public final class ServiceLoaders {

	private static final String PREFIX = "META-INF/services/";

	private ServiceLoaders() {
		// Throwing keeps the class from being instantiated, even through reflection.
		throw new AssertionError();
	}

	/**
	 * An instance of each implementation registered for the service
	 */
	public static <T> List<T> instancesOf(final Class<T> theService) {
		return ImmutableList.copyOf(ServiceLoader.load(theService, classLoader(theService)));
	}

	/**
	 * The implementation classes registered for the service, without making instances
	 */
	public static <T> List<Class<? extends T>> classesOf(final Class<T> theService) {
		final ClassLoader aLoader = classLoader(theService);
		final ImmutableList.Builder<Class<? extends T>> aClasses = ImmutableList.builder();
		for (String aName : classNames(theService, aLoader)) {
			try {
				// Passing false loads the class without running its static initialisers;
				// asSubclass turns a class that does not implement the service into a
				// ClassCastException, which is reported below as a bad provider.
				aClasses.add(Class.forName(aName, false, aLoader).asSubclass(theService));
			}
			catch (ClassNotFoundException | ClassCastException e) {
				throw new ServiceConfigurationError(theService.getName() + ": bad provider " + aName, e);
			}
		}
		return aClasses.build();
	}

	/**
	 * Bind each implementation registered for the service into a Guice set of the service
	 */
	public static <T> void install(final Binder theBinder, final Class<T> theService) {
		final Multibinder<T> aBinder = Multibinder.newSetBinder(theBinder, theService);
		for (Class<? extends T> aClass : classesOf(theService)) {
			aBinder.addBinding().to(aClass);
		}
	}

	private static ClassLoader classLoader(final Class<?> theService) {
		final ClassLoader aLoader = Thread.currentThread().getContextClassLoader();
		// Falls back to the service's own loader when the thread has no context loader.
		return aLoader != null ? aLoader : theService.getClassLoader();
	}

	private static Set<String> classNames(final Class<?> theService, final ClassLoader theLoader) {
		// An ordered set keeps a name listed in several files, or twice in one file, only once, at
		// its first place.
		final Set<String> aNames = new LinkedHashSet<>();
		try {
			final Enumeration<URL> aFiles = theLoader.getResources(PREFIX + theService.getName());
			while (aFiles.hasMoreElements()) {
				try (BufferedReader aReader = new BufferedReader(new InputStreamReader(aFiles.nextElement().openStream(), StandardCharsets.UTF_8))) {
					String aLine;
					while ((aLine = aReader.readLine()) != null) {
						// A '#' starts a comment that runs to the end of the line; e.g. '
						// com.a.Impl  # old ' gives 'com.a.Impl', and a line holding only a
						// comment or blanks adds nothing.
						final int aComment = aLine.indexOf('#');
						final String aName = (aComment >= 0 ? aLine.substring(0, aComment) : aLine).trim();
						if (!aName.isEmpty()) {
							aNames.add(aName);
						}
					}
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read the providers of " + theService.getName(), e);
		}
		return aNames;
	}
}
