package com.selrobex.drasator;

import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

/**
 * Common sets of contexts
 *
 * @see com.selrobex.drasator.Contexts
 */
public final class ContextSets {
	/**
	 * No constructor
	 */
	private ContextSets() {
		// Thrown so the holder cannot be instantiated, even through reflection.
		throw new AssertionError();
	}

	/**
	 * Only the default graph
	 */
	public static final ImmutableSet<IRI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);

	/**
	 * the wildcard context
	 */
	public static final ImmutableSet<IRI> ALL = ImmutableSet.of(Contexts.ALL);

	/**
	 * The set containing only {@link com.selrobex.drasator.Contexts#LOCAL}
	 */
	public static final ImmutableSet<IRI> LOCAL = ImmutableSet.of(Contexts.LOCAL);
}
