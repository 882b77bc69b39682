package com.selrobex.common.base;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for {@link Disposable}s, and a record of created objects that must be released, so that
 * objects never released (leaks) can be found.
 */
public final class Disposables {

	private static final Logger LOGGER = LoggerFactory.getLogger(Disposables.class);

	/**
	 * When set (system property {@code selrobex.track.disposables}), {@link #markCreated} records
	 * where each object was created, until {@link #markReleased} is called for it.
	 */
	private static final boolean TRACK = Boolean.getBoolean("selrobex.track.disposables");

	private static final Map<Object, Throwable> CREATED = Collections.synchronizedMap(new WeakHashMap<>());

	private Disposables() {
		throw new AssertionError();
	}

	/**
	 * Note that the object was created and must be released
	 *
	 * @return the object
	 */
	public static <T> T markCreated(final T theObj) {
		if (TRACK && theObj != null) {
			CREATED.put(theObj, new Throwable("Created here"));
		}
		return theObj;
	}

	/**
	 * Note that the object was released
	 */
	public static void markReleased(final Object theObj) {
		if (TRACK && theObj != null) {
			CREATED.remove(theObj);
		}
	}

	/**
	 * The objects marked created and not released yet, with where each was created. Empty unless
	 * tracking is on.
	 */
	public static Map<Object, Throwable> unreleased() {
		synchronized (CREATED) {
			return new java.util.HashMap<>(CREATED);
		}
	}

	/**
	 * Dispose all the given objects, in order; null ones are skipped
	 */
	public static void dispose(final Iterable<? extends Disposable> theDisposables) {
		if (theDisposables != null) {
			for (Disposable aDisposable : theDisposables) {
				if (aDisposable != null) {
					aDisposable.dispose();
				}
			}
		}
	}

	/**
	 * Dispose all the given objects, in order; null ones are skipped
	 */
	public static void dispose(final Disposable... theDisposables) {
		for (Disposable aDisposable : theDisposables) {
			if (aDisposable != null) {
				aDisposable.dispose();
			}
		}
	}

	/**
	 * Dispose the object if it is a {@link Disposable}
	 */
	public static void disposeIf(final Object theObj) {
		if (theObj instanceof Disposable) {
			((Disposable) theObj).dispose();
		}
	}

	/**
	 * Dispose the object, logging instead of throwing any error
	 */
	public static void disposeQuietly(final Disposable theDisposable) {
		if (theDisposable == null) {
			return;
		}
		try {
			theDisposable.dispose();
		}
		catch (Exception e) {
			LOGGER.warn("Error while disposing {}", theDisposable, e);
		}
	}

	/**
	 * A reference counter for the given object: it disposes the object when its last reference is
	 * released.
	 */
	public static AutoDisposable autoDispose(final Disposable theDisposable) {
		return new AbstractAutoDisposable() {
			@Override
			public void dispose() {
				theDisposable.dispose();
			}

			@Override
			public String toString() {
				return "AutoDisposable(" + theDisposable + ")";
			}
		};
	}
}
