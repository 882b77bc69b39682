package com.selrobex.drasator;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.openrdf.model.URI;

/**
 * <p>
 * Common sets of {@link Contexts}.
 * </p>
 *
 * @see Contexts
 */
public final class ContextSets {

	/**
	 * No instances. Only the shared immutable sets below are used.
	 */
	private ContextSets() {
	}

	/**
	 * A set with only the {@link Contexts#DEFAULT default context}.
	 */
	public static final Set<URI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);

	/**
	 * A set with only the {@link Contexts#ALL all contexts} context.
	 */
	public static final Set<URI> ALL = ImmutableSet.of(Contexts.ALL);

}
