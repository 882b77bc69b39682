/*
 * Static helpers that classify a graph context as one of the wildcard constants (all, local,
 * named, virtual) or the default graph, and convert between null and the default graph. The
 * single-context tests check reference identity first and then call equals on the constant, so a
 * null context gives false instead of throwing. The composite tests build on these: isWildcard
 * covers all four constants, and isSingleton accepts exactly one concrete context.
 */
package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * <p>Contexts contains a set of closely related utility methods that are useful in working with
 * Drasator and context related utilities</p>
 */
public final class Contexts {

    /**
     * Throwing blocks instantiation even through reflection, so the class can only be used through
     * its static members.
     */
    private Contexts() {
        throw new AssertionError();
    }

    public static final IRI DEFAULT = Values.DEFAULT_GRAPH;

    public static final IRI LOCAL = Values.LOCAL_GRAPHS;

    public static final IRI NAMED = Values.NAMED_GRAPHS;

    public static final IRI VIRTUAL = Values.VIRTUAL_GRAPHS;

    /**
     * The {@link #ALL} wildcard context will match all contexts, named or not.
     */
    public static final IRI ALL = Values.ALL_GRAPHS;

    public static boolean isAllOrLocal(Resource theContext) {
        return isAll(theContext) || isLocal(theContext);
    }

    /**
     * The check relies on the collection's own contains lookup; an empty collection gives false.
     */
    public static boolean isAllOrLocal(Collection<? extends Resource> theContexts) {
        return theContexts.contains(ALL) || theContexts.contains(LOCAL);
    }

    public static boolean isAll(Resource theContext) {
        return theContext == ALL || ALL.equals(theContext);
    }

    public static boolean isLocal(Resource theContext) {
        return theContext == LOCAL || LOCAL.equals(theContext);
    }

    public static boolean isNamed(Resource theContext) {
        return theContext == NAMED || NAMED.equals(theContext);
    }

    public static boolean isVirtualWildcard(Resource theContext) {
        return theContext == VIRTUAL || VIRTUAL.equals(theContext);
    }

    /**
     * This method and defaultToNull are inverses: null becomes DEFAULT here and DEFAULT becomes
     * null there, while every other context passes through unchanged, and defaultToNull(null)
     * stays null.
     */
    public static Resource nullToDefault(Resource theResource) {
        return theResource == null ? DEFAULT : theResource;
    }

    public static Resource defaultToNull(Resource theResource) {
        return DEFAULT.equals(theResource) ? null : theResource;
    }

    /**
     * The predicate is generic so it can filter streams of any Value type; values that are not
     * Resources, such as literals, are rejected before the cast.
     */
    public static <T extends Value> Predicate<T> isDefaultGraph() {
        return theValue -> theValue instanceof Resource
                        && Values.isDefaultGraph((Resource) theValue);
    }

    /**
     * The default graph is not treated as a wildcard here; isDefaultGraphOrWildcard adds that
     * case.
     */
    public static boolean isWildcard(Resource theContext) {
        return isAllOrLocal(theContext) || isNamed(theContext) || isVirtualWildcard(theContext);
    }

    public static boolean isDefaultGraphOrWildcard(Resource theContext) {
        return Values.isDefaultGraph(theContext) || isWildcard(theContext);
    }

    /**
     * Returns true only for exactly one concrete context: an empty set, two contexts, or a set
     * holding only ALL all give false.
     */
    public static boolean isSingleton(Set<Resource> theContexts) {
        return theContexts.size() == 1
                && !isWildcard(theContexts.iterator().next());
    }

    public static boolean isVirtualOrVirtualWildcard(Resource g) {
        return isVirtualWildcard(g) || Values.isVirtual(g);
    }
}
