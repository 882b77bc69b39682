package com.selrobex.drasator;

import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

/**
 * Common {@link java.util.Set} of RDF contexts.
 * <p>This class supports immutable data structures which can be reused across multiple operations throughout a code base.</p>
 *
 */
public final class ContextSets {

	/**
	 * This throws so the utility class cannot be instantiated, even through reflection.
	 */
	private ContextSets() {
		throw new AssertionError();
	}

	/**
	 * The set containing only {@link com.selrobex.drasator.Contexts#DEFAULT}
	 */
	public static final ImmutableSet<IRI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);

	/**
	 * The set containing only {@link com.selrobex.drasator.Contexts#LOCAL}
	 */
	public static final ImmutableSet<IRI> LOCAL = ImmutableSet.of(Contexts.LOCAL);
}
