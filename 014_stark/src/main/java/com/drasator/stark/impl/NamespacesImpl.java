/*
 * Keeps a changeable, insertion-ordered map from prefix to namespace behind a synchronized wrapper
 * and answers the same lookups as ImmutableNamespaces. Single calls such as put, get and remove
 * lock on their own, while the operations that walk the values lock the map explicitly. Equality
 * and hashing reuse the static helpers in ImmutableNamespaces, so a mutable and an immutable set
 * holding the same namespaces are equal.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A mutable set of namespaces, kept in the order they were added. Adding a prefix again replaces its IRI.
 */
public class NamespacesImpl implements Namespaces {

    /**
     * Iterating a view of a synchronizedMap needs a lock on the map itself, which prefix() and
     * iterator() both take.
     */
    private final Map<String, Namespace> mNamespaces = Collections.synchronizedMap(new LinkedHashMap<>());

    public NamespacesImpl() {
    }

    public NamespacesImpl(@Nonnull final Iterable<? extends Namespace> theNamespaces) {
        theNamespaces.forEach(this::add);
    }

    public NamespacesImpl add(@Nonnull final Namespace theNamespace) {
        // Adding a prefix again replaces its namespace but keeps the prefix in its original
        // position.
        mNamespaces.put(theNamespace.prefix(), theNamespace);
        return this;
    }

    public NamespacesImpl add(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        return add(Values.namespace(thePrefix, theIRI));
    }

    public NamespacesImpl addAll(@Nonnull final Iterable<? extends Namespace> theNamespaces) {
        theNamespaces.forEach(this::add);
        return this;
    }

    /**
     * Remove the prefix; returns whether it was defined.
     */
    public boolean remove(@Nonnull final String thePrefix) {
        return mNamespaces.remove(thePrefix) != null;
    }

    public void clear() {
        mNamespaces.clear();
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
        synchronized (mNamespaces) {
            return mNamespaces.values().stream().filter(aNs -> aNs.iri().equals(theIRI)).map(Namespace::prefix).findFirst();
        }
    }

    @Override
    public int size() {
        return mNamespaces.size();
    }

    @Nonnull
    @Override
    public Iterator<Namespace> iterator() {
        synchronized (mNamespaces) {
            // Copies the values under the lock and iterates the copy, so later changes neither
            // show up in nor break the iteration, and remove() through the iterator is refused.
            return Collections.unmodifiableList(new java.util.ArrayList<>(mNamespaces.values())).iterator();
        }
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        return theObj instanceof Namespaces && ImmutableNamespaces.sameNamespaces(this, (Namespaces) theObj);
    }

    @Override
    public int hashCode() {
        // The hash follows the current contents, so it changes after add, remove or clear.
        return ImmutableNamespaces.hash(this);
    }

    @Override
    public String toString() {
        return mNamespaces.values().toString();
    }
}
