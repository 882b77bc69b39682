package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Class for constants and utility methods for working with contexts/graphs
 *
 */
public final class Contexts {

	/**
	 * No constructor
	 */
	private Contexts() {
		throw new AssertionError();
	}

	/**
	 * The default context, which is the triple not associated with any particular graph
	 */
	public static final IRI DEFAULT = Values.DEFAULT_GRAPH;

	/**
	 * The wildcard, which can match any contexts, including the default context
	 */
	public static final IRI ALL = Values.ALL_GRAPHS;

	/**
	 * The wildcard, which can match only named contexts, without the default context
	 */
	public static final IRI NAMED = Values.NAMED_GRAPHS;

	/**
	 * Return {@code true} if the supplied context is the 'all' wildcard context.
	 *
	 * @param theContext the context to check
	 * @return {@code true} if the context is the 'all' wildcard
	 */
	public static boolean isAll(final Resource theContext) {
		// The identity test is a shortcut. Calling equals on ALL means a null context yields false
		// instead of throwing.
		return theContext == ALL || ALL.equals(theContext);
	}

	public static boolean isNamed(final Resource theContext) {
		return theContext == NAMED || NAMED.equals(theContext);
	}

	/**
	 * Return the default context for null contexts
	 *
	 * @param theResource the resource to check
	 * @return the default context if the supplied resource is null, otherwise the supplied resource
	 */
	public static  Resource nullToDefault(final Resource theResource) {
		return theResource == null ? DEFAULT : theResource;
	}

	/**
	 * Return null for the default context, which makes it the default graph
	 *
	 * @param theResource the resource to check
	 * @return null if the supplied resource is the default context, otherwise the supplied resource
	 */
	public static  Resource defaultToNull(final Resource theResource) {
		// A null argument comes back as null, because equals must return false for null.
		return DEFAULT.equals(theResource) ? null : theResource;
	}

	/**
	 * Return a predicate which matches values that are the default context
	 *
	 * @param <T> the type of the resource
	 * @return a predicate
	 */
	public static <T extends Value> Predicate<T> isDefaultGraph() {
		// Only Resources can match, so literals and other non-resource values are always rejected.
		return theValue -> theValue instanceof Resource && Values.isDefaultGraph((Resource)theValue);
	}

	public static boolean isWildcard(Resource theContext) {
		return isAll(theContext) || isNamed(theContext);
	}

	public static boolean isDefaultGraphOrWildcard(Resource theContext) {
		return Values.isDefaultGraph(theContext) || isAll(theContext) || isNamed(theContext);
	}

	/**
	 * True only for exactly one context that is neither ALL nor NAMED. DEFAULT alone counts as a
	 * singleton, and an empty set does not.
	 */
	public static boolean isSingleton(Set<Resource> theContexts) {
		return theContexts.size() == 1 && !isWildcard(theContexts.iterator().next());
	}
}
