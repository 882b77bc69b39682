/*
 * Holds a fixed, ordered mapping from prefix to namespace and answers lookups both ways: by prefix
 * through the map, and by IRI through a linear scan. Every way of building one funnels its input
 * through a LinkedHashMap keyed by prefix before copying it into a Guava ImmutableMap. A repeated
 * prefix therefore keeps the position of its first appearance but the namespace of its last.
 * Equality and hashing go through the static helpers sameNamespaces and hash, which NamespacesImpl
 * also calls, so mutable and immutable sets with the same namespaces compare equal.
 */
package com.drasator.stark.impl;

import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A set of namespaces that does not change. Where several given namespaces share a prefix, the last one wins.
 */
public final class ImmutableNamespaces implements Namespaces {

    /**
     * Shared instance handed out by empty(); sharing works because the map can never change.
     */
    private static final ImmutableNamespaces EMPTY = new ImmutableNamespaces(ImmutableMap.of());

    private final ImmutableMap<String, Namespace> mNamespaces;

    private ImmutableNamespaces(final ImmutableMap<String, Namespace> theNamespaces) {
        mNamespaces = theNamespaces;
    }

    /**
     * A copy of the namespaces; where several share a prefix, the last one wins.
     */
    public ImmutableNamespaces(@Nonnull final Iterable<? extends Namespace> theNamespaces) {
        final Map<String, Namespace> aMap = new LinkedHashMap<>();
        // Example: namespaces a=x, b=y, a=z yield the order a=z, b=y, because put on an existing
        // key replaces the value without moving the key.
        theNamespaces.forEach(aNamespace -> aMap.put(aNamespace.prefix(), aNamespace));
        mNamespaces = ImmutableMap.copyOf(aMap);
    }

    @Nonnull
    public static ImmutableNamespaces empty() {
        return EMPTY;
    }

    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Namespace... theNamespaces) {
        final Map<String, Namespace> aMap = new LinkedHashMap<>();
        for (Namespace aNamespace : theNamespaces) {
            aMap.put(aNamespace.prefix(), aNamespace);
        }
        return new ImmutableNamespaces(ImmutableMap.copyOf(aMap));
    }

    /**
     * The namespaces of a map from prefix to namespace IRI, in the map's order.
     */
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Map<String, String> thePrefixes) {
        final Map<String, Namespace> aMap = new LinkedHashMap<>();
        thePrefixes.forEach((aPrefix, aIRI) -> aMap.put(aPrefix, com.drasator.stark.Values.namespace(aPrefix, aIRI)));
        return new ImmutableNamespaces(ImmutableMap.copyOf(aMap));
    }

    /**
     * The namespaces of all the given sets; later sets win for a prefix they share with earlier ones.
     */
    @SafeVarargs
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Iterable<? extends Namespace>... theNamespaces) {
        // A single argument that is already an ImmutableNamespaces is returned itself rather than
        // copied.
        if (theNamespaces.length == 1 && theNamespaces[0] instanceof ImmutableNamespaces) {
            return (ImmutableNamespaces) theNamespaces[0];
        }
        final Map<String, Namespace> aMap = new LinkedHashMap<>();
        for (Iterable<? extends Namespace> aSet : theNamespaces) {
            // Null sets among the arguments are skipped; a null namespace inside a set fails when
            // its prefix() is called.
            if (aSet != null) {
                for (Namespace aNamespace : aSet) {
                    aMap.put(aNamespace.prefix(), aNamespace);
                }
            }
        }
        return new ImmutableNamespaces(ImmutableMap.copyOf(aMap));
    }

    @Nonnull
    @Override
    public Optional<String> iri(@Nonnull final String thePrefix) {
        final Namespace aNamespace = mNamespaces.get(thePrefix);
        return aNamespace == null ? Optional.empty() : Optional.of(aNamespace.iri());
    }

    @Nonnull
    @Override
    public Optional<String> prefix(@Nonnull final String theIRI) {
        // Scans in iteration order, so when prefixes p and q map to the same IRI and p came first,
        // p is returned.
        return mNamespaces.values().stream().filter(aNs -> aNs.iri().equals(theIRI)).map(Namespace::prefix).findFirst();
    }

    @Override
    public int size() {
        return mNamespaces.size();
    }

    @Nonnull
    @Override
    public Iterator<Namespace> iterator() {
        return mNamespaces.values().iterator();
    }

    /**
     * Compares contents as sets, so order is ignored and any two Namespaces implementations can be
     * compared; this relies on Namespace equals and hashCode.
     */
    static boolean sameNamespaces(final Namespaces theFirst, final Namespaces theSecond) {
        final Set<Namespace> aFirst = new HashSet<>();
        theFirst.forEach(aFirst::add);
        final Set<Namespace> aSecond = new HashSet<>();
        theSecond.forEach(aSecond::add);
        return aFirst.equals(aSecond);
    }

    static int hash(final Namespaces theNamespaces) {
        // Summing element hashes ignores order and matches the hash of the HashSet built in
        // sameNamespaces whenever no namespace repeats, which holds for both implementations keyed
        // by prefix; overflow simply wraps.
        int aHash = 0;
        for (Namespace aNamespace : theNamespaces) {
            aHash += aNamespace.hashCode();
        }
        return aHash;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        return theObj instanceof Namespaces && sameNamespaces(this, (Namespaces) theObj);
    }

    @Override
    public int hashCode() {
        return hash(this);
    }

    @Override
    public String toString() {
        return mNamespaces.values().toString();
    }
}
