// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.TermCollectionImpl
package com.clarkparsia.pellet.api.term.impl;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.google.common.collect.ImmutableSet;

/**
 * An immutable collection of terms, in the order given, each once.
 */
public final class TermCollectionImpl<T extends Term> implements TermCollection<T> {

    private final ImmutableSet<T> mArgs;

    public TermCollectionImpl(final Iterable<? extends T> theArgs) {
        mArgs = ImmutableSet.copyOf(theArgs);
    }

    @Override
    public ImmutableSet<T> getArgs() {
        return mArgs;
    }

    @Override
    public boolean equals(final Object theObject) {
        return this == theObject || (theObject instanceof TermCollectionImpl && mArgs.equals(((TermCollectionImpl<?>) theObject).mArgs));
    }

    @Override
    public int hashCode() {
        return mArgs.hashCode();
    }

    @Override
    public String toString() {
        return mArgs.toString();
    }
}
