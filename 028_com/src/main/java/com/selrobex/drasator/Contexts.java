package com.selrobex.drasator;

import com.selrobex.drasator.index.ID;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * <p>Common utility methods related to RDF contexts.</p>
 *
 *
 */
public final class Contexts {

	/**
	 * This throws so the utility class cannot be instantiated, even through reflection.
	 */
	private Contexts() {
		throw new AssertionError();
	}

	/**
	 * The default graph.
	 */
	public static final IRI DEFAULT = Values.DEFAULT_GRAPH;

	/**
	 * The identifier for all local graphs.
	 */
	public static final IRI LOCAL = Values.LOCAL_GRAPHS;

	/**
	 * The identifier for all named graphs.
	 */
	public static final IRI NAMED = Values.NAMED_GRAPHS;

	/**
	 * The identifier for all virtual graphs.
	 */
	public static final IRI VIRTUAL = Values.VIRTUAL_GRAPHS;

	/**
	 * The identifier for all graphs.
	 */
	public static final IRI ALL = Values.ALL_GRAPHS;

	/**
	 * <p>Return {@code true} if the supplied context is all or local identifiers, {@code false} otherwise.</p>
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is {@link #isAll(Resource) all} or {@link #isLocal(Resource) local}
	 */
	public static boolean isAllOrLocal(final Resource theContext) {
		return isAll(theContext) || isLocal(theContext);
	}

	/**
	 * <p>Returns true if all or local graph identifiers are specified.</p>
	 *
	 * @param theContexts
	 * 		a non-null collection
	 * @return {@code true} if all or local are specified
	 */
	public static boolean isAllOrLocal(Collection<? extends Resource> theContexts) {
		// Only ALL and LOCAL count here; NAMED does not. Membership follows the collection's own
		// contains.
		return theContexts.contains(ALL) || theContexts.contains(LOCAL);
	}

	/**
	 * <p>Return true if the supplied context is an identifier for all RDF contexts.</p>
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the context is all the contexts
	 */
	public static boolean isAll(final Resource theContext) {
		// The identity check is a shortcut; equals also matches other instances with the same IRI.
		// A null context gives false.
		return theContext == ALL || ALL.equals(theContext);
	}

	/**
	 * Return {@code true} if the supplied context is an identifier for local RDF contexts, {@code false} otherwise.
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is {@link Values#LOCAL_GRAPHS}
	 */
	public static boolean isLocal(final Resource theContext) {
		return theContext == LOCAL || LOCAL.equals(theContext);
	}

	/**
	 * Return {@code true} if the supplied context is an identifier for named RDF contexts, {@code false} otherwise.
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is {@link Values#NAMED_GRAPHS}
	 */
	public static boolean isNamed(final Resource theContext) {
		return theContext == NAMED || NAMED.equals(theContext);
	}

	/**
	 * Return {@code true} if the supplied context is an identifier for virtual RDF contexts, {@code false} otherwise.
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is {@link Values#VIRTUAL_GRAPHS}
	 */
	public static boolean isVirtual(final Resource theContext) {
		return theContext == VIRTUAL || VIRTUAL.equals(theContext);
	}

	/**
	 * Return the specified resource if it is not {@code null}. Otherwise the default graph will be returned.
	 *
	 * @param theResource
	 * 		the resource to check for nullity
	 * @return the specified resource if not {@code null}, otherwise the default graph
	 */
	public static Resource nullToDefault(final Resource theResource) {
		return theResource == null ? DEFAULT : theResource;
	}

	/**
	 * Return {@code null} if the specified resource is an explicit marker for the default graph. Otherwise the resource
	 * is simply returned.
	 *
	 * @param theResource
	 * 		the resource to convert if it is an explicit reference to the default graph
	 * @return {@code null} if the resource is a marker for the default graph
	 */
	public static Resource defaultToNull(final Resource theResource) {
		// Null input returns null. Together with nullToDefault this maps between null and the
		// default graph both ways.
		return DEFAULT.equals(theResource) ? null : theResource;
	}

	/**
	 * Return a {@link Predicate} that returns {@code true} when a value reference to the default graph, {@code false} otherwise.
	 */
	public static <T extends Value> Predicate<T> isDefaultGraph() {
		// Values that are not resources, such as literals, always test false.
		return theValue -> theValue instanceof Resource && Values.isDefaultGraph((Resource) theValue);
	}

	/**
	 * <p>Test whether the argument graph name is a marker for a wild-card usage.</p>
	 * <p>Wildcards are available via:</p>
	 * <ul>
	 * <li>All</li>
	 * <li>Local</li>
	 * <li>Named</li>
	 * </ul>
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is {@link #isAllOrLocal(Resource) all or local} or {@link #isNamed(Resource) named}
	 */
	public static boolean isWildcard(final Resource theContext) {
		// VIRTUAL is not treated as a wildcard.
		return isAllOrLocal(theContext) || isNamed(theContext);
	}

	/**
	 * <p>Test whether the argument graph name represents the default graph or a constant that is recognized as a wild-card.</p>
	 *
	 * @param theContext
	 * 		the context to check
	 * @return {@code true} if the supplied context is the default graph or a {@link #isWildcard(Resource) wildcard}
	 * @see #isWildcard(Resource)
	 */
	public static boolean isDefaultGraphOrWildcard(final Resource theContext) {
		// This is isWildcard plus the default graph. VIRTUAL is still excluded.
		return Values.isDefaultGraph(theContext) || isAllOrLocal(theContext) || isNamed(theContext);
	}

	/**
	 * Determine whether a set of contexts is a singleton set.
	 *
	 * @param theContexts
	 * 		the set to check
	 * @return {@code true} if the set corresponds to a single, non-wildcard graph name
	 */
	public static boolean isSingleton(final Set<Resource> theContexts) {
		// An empty set gives false. A single ALL, LOCAL or NAMED entry gives false. A single
		// default graph or any single ordinary graph gives true.
		return theContexts.size() == 1 && !isWildcard(theContexts.iterator().next());
	}

	/**
	 * <p>Convert the IRI for a RDF context/graph into the corresponding {@code long}.</p>
	 * <ul>
	 * <li>Default context: {@code -1L}</li>
	 * <li>All or local contexts: the first id of {@link ID#ALL_GRAPHS}</li>
	 * <li>Named contexts: the first id of {@link ID#ALL_NAMED_GRAPHS}</li>
	 * <li>Any other IRI: {@code -3L}</li>
	 * </ul>
	 *
	 * @param iri
	 * 		the context to translate
	 * @return the numeric representation of the provided context
	 */
	public static long toID(IRI iri) {
		// The default graph is tested first and maps to -1. VIRTUAL falls through to -3, like any
		// ordinary IRI.
		if (Values.isDefaultGraph(iri)) {
			return -1L;
		}
		else if (isAllOrLocal(iri)) {
			return ID.ALL_GRAPHS[0];
		}
		else if (isNamed(iri)) {
			return ID.ALL_NAMED_GRAPHS[0];
		}
		else {
			return -3L;
		}
	}
}
