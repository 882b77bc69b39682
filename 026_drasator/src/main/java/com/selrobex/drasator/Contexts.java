package com.selrobex.drasator;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import java.util.Set;
import java.util.function.Predicate;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

/**
 * Holds marker IRIs that stand for graph selections rather than real graphs, and the tests for
 * them.
 */
public final class Contexts {
    private Contexts() {
        throw new AssertionError();
    }

    /**
     * Constant used in places where the default graph should be used by default.
     * If no default graph is specified, then no triples will be returned.
     */
    public static final IRI DEFAULT = DrasatorValueFactory.instance()
                                             .createIRI("tag:drasator:api:context:default");

    /**
     * Constant used in places where the default graph should <em>not</em> be used by default, but all the named graphs should be used.
     * If no default graphs are specified, then all of the named graphs will be used by default.
     */
    public static final IRI ALL = DrasatorValueFactory.instance()
                                                     .createIRI("tag:drasator:api:context:all");

    /**
     * Constant used in places where only the named graphs should be matched.
     */
    public static final IRI NAMED = DrasatorValueFactory.instance()
                                                       .createIRI("tag:drasator:api:context:named");

    /**
     * Check if the provided context constant is the default graph
     * @param theContext the context to check
     * @return whether the constant is the default graph
     */
    public static boolean isDefaultGraph(final Resource theContext) {
        // The identity check is a shortcut for the shared constant, and equals also matches an
        // equal IRI built elsewhere. A null context gives false.
        return theContext == DEFAULT || DEFAULT.equals(theContext);
    }

    /**
     * Check if the provided context constant indicates matching all known graphs, including the default graph
     *
     * @param theContext the context to check
     * @return whether the constant is the all graph
     */
    public static boolean isAll(final Resource theContext) {
        return theContext == ALL || ALL.equals(theContext);
    }

    /**
     * Check if the provided context constant indicates matching only the named graphs
     *
     * @param theContext the context to check
     * @return whether the constant is the named graph
     */
    public static boolean isNamed(final Resource theContext) {
        return theContext == NAMED || NAMED.equals(theContext);
    }

    /**
     * If the provided {@link Resource}'s value is null, returns
     * {@link #DEFAULT}
     *
     * @param theResource the potentially null value
     * @return {@code theResource} if not null, otherwise the default graph
     */
    public static Resource nullToDefault(Resource theResource) {
        // This is the reverse of defaultToNull, so null and DEFAULT are interchangeable across the
        // two calls.
        return theResource  == null
               ? DEFAULT
               : theResource;
    }

    /**
     * If {@code theResource} is the constant representing the default graph,
     * return {@code null}, otherwise {@code theResource}.
     *
     * @param theResource the resource to check to see if it is the default graph
     * @return {@code null} if {@code theResource} is the default graph constant, otherwise {@code theResource}
     */
    public static Resource defaultToNull(final Resource theResource) {
        // Only equals is used here; a null input returns null.
        return DEFAULT.equals(theResource) ? null : theResource;
    }

    /**To be used with a Predicate as you would use equals to check whether something is
     * a value representing the default context. Checks whether an IRI is a default graph
     */
    public static <T extends Value> Predicate<T> isDefaultGraph() {
        // Values that are not resources, such as literals, never match.
        return theValue -> theValue instanceof Resource && isDefaultGraph((Resource) theValue);
    }

    public static boolean isWildcard(final Resource theContext) {
        // DEFAULT is not a wildcard; only ALL and NAMED are.
        return isAll(theContext) || isNamed(theContext);
    }

    public static boolean isDefaultGraphOrWildcard(final Resource theContext) {
        return isDefaultGraph(theContext) || isAll(theContext) || isNamed(theContext);
    }

    public static boolean isSingleton(final Set<Resource> theContexts) {
        // True only for exactly one context that is a concrete graph or DEFAULT. An empty set,
        // several contexts, or a lone ALL or NAMED give false.
        return theContexts.size() == 1 && !isWildcard(theContexts.iterator().next());
    }
}
