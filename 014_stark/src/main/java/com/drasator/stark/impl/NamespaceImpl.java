/*
 * Pairs a prefix with an IRI, both checked for null at construction, and gives the pair value
 * semantics.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Namespace;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A namespace: prefix and IRI. Equal to any namespace with the same prefix and IRI.
 */
public final class NamespaceImpl implements Namespace {

    private final String mPrefix;

    private final String mName;

    public NamespaceImpl(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        mPrefix = Objects.requireNonNull(thePrefix, "Prefix cannot be null");
        mName = Objects.requireNonNull(theIRI, "Namespace IRI cannot be null");
    }

    @Nonnull
    @Override
    public String prefix() {
        return mPrefix;
    }

    @Nonnull
    @Override
    public String iri() {
        return mName;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        // Equality is checked against the Namespace interface, not this class, so an instance
        // equals any Namespace implementation that reports the same prefix and IRI.
        if (!(theObj instanceof Namespace)) {
            return false;
        }
        final Namespace aOther = (Namespace) theObj;
        return mPrefix.equals(aOther.prefix()) && mName.equals(aOther.iri());
    }

    @Override
    public int hashCode() {
        // Multiplies the prefix hash by 31 and adds the IRI hash, so swapping prefix and IRI
        // usually gives a different hash.
        return 31 * mPrefix.hashCode() + mName.hashCode();
    }

    @Override
    public String toString() {
        return mPrefix + "=" + mName;
    }
}
