package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Contains references to contexts of note for identifying and manipulating the various contexts for reasoning.
 *
 */
public final class Contexts {

	private Contexts() {
		// Throws even when reached through reflection, so the class can never be instantiated.
		throw new AssertionError();
	}

    /**
	 * A reference to the instance of {@link Values#DEFAULT_GRAPH}
	 */
	public static final IRI DEFAULT = Values.DEFAULT_GRAPH;

	/**
	 * A reference to the instance of {@link Values#LOCAL_GRAPHS}
	 */
	public static final IRI LOCAL = Values.LOCAL_GRAPHS;

	/**
	 * A reference to the instance of {@link Values#NAMED_GRAPHS}
	 */
	public static final IRI NAMED = Values.NAMED_GRAPHS;

	/**
	 * A reference to the instance of {@link Values#VIRTUAL_GRAPHS}
	 */
	public static final IRI VIRTUAL = Values.VIRTUAL_GRAPHS;

	/**
	 * A reference to the instance of {@link Values#ALL_GRAPHS}
	 */
	public static final IRI ALL = Values.ALL_GRAPHS;

	/**
	 * Returns true if your context is either the all context or the local context.
	 */
	public static boolean isAllOrLocal(Resource theContext) {
		return isAll(theContext) || isLocal(theContext);
	}

	public static boolean isAllOrLocal(Collection<? extends Resource> theContexts) {
		// Relies on the collection's contains, so membership follows its equality rules rather
		// than the identity shortcut.
		return theContexts.contains(ALL) || theContexts.contains(LOCAL);
	}

	/**
	 * Returns true if your context is the all context.
	 */
	public static boolean isAll(Resource theContext) {
		// The identity check comes first as a shortcut; equals still matches an equal IRI built
		// elsewhere.
		return theContext == ALL || ALL.equals(theContext);
	}

	/**
	 * Returns true if your context is the local context.
	 */
	public static boolean isLocal(Resource theContext) {
		return theContext == LOCAL || LOCAL.equals(theContext);
	}

	/**
	 * Returns true if your context is the named context.
	 */
	public static boolean isNamed(Resource theContext) {
		return theContext == NAMED || NAMED.equals(theContext);
	}

	/**
	 * Returns true if your context is the virtual graph wildcard context.
	 */
	public static boolean isVirtualWildcard(Resource theContext) {
		return theContext == VIRTUAL || VIRTUAL.equals(theContext);
	}

	/**
	 * Convert the context to the {@link #DEFAULT default} context if it is <code>null</code>, otherwise return as-is.
	 */
	public static Resource nullToDefault(Resource theResource) {
		return theResource == null ? DEFAULT : theResource;
	}

	/**
	 * Convert {@code theResource} to {@code null} if its the same as the {@link #DEFAULT default} context.
	 */
	public static Resource defaultToNull(Resource theResource) {
		// A null argument stays null, because equals on a non-null constant returns false for
		// null.
		return DEFAULT.equals(theResource) ? null : theResource;
	}

	/**
	 * Return a predicate for a value being a {@link Resource} that is the {@link #DEFAULT default} context.
	 */
	public static <T extends Value> Predicate<T> isDefaultGraph() {
		// Values that are not Resources, including literals, never match.
		return theValue -> (theValue instanceof Resource && Values.isDefaultGraph((Resource)theValue));
	}

	/**
	 * Returns true if the context is a wildcard context, e.g. For any and named contexts.
	 */
	public static boolean isWildcard(final Resource theContext) {
		// The default graph is not counted as a wildcard here.
		return isAllOrLocal(theContext) || isNamed(theContext) || isVirtualWildcard(theContext);
	}

	/**
	 * Returns true if the context is the default context or one of the wildcard contexts.
	 */
	public static boolean isDefaultGraphOrWildcard(final Resource theContext) {
		return Values.isDefaultGraph(theContext) || isWildcard(theContext);
	}

	/**
	 * Returns true if the context is a single, non-wildcard context, whether the default context or a named graph.
	 */
	public static boolean isSingleton(Set<Resource> theContexts) {
		// False for an empty set, for a set of several contexts, and for a single wildcard.
		return theContexts.size() == 1 && !isWildcard(theContexts.iterator().next());
	}

	/**
	 * Returns true if the graph is either the {@link Values#VIRTUAL_GRAPHS virtual graph wildcard}, or an individual
	 * {@link Values#isVirtual(Resource) virtual graph}.
	 *
	 * @param g the context to test
	 */
	public static boolean isVirtualOrVirtualWildcard(final Resource g) {
		return isVirtualWildcard(g) || Values.isVirtual(g);
	}
}
