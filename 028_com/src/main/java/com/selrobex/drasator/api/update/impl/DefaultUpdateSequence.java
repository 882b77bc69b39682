/*
 * Holds an ordered, unchangeable list of update operations captured at construction and exposes it
 * as an UpdateSequence. Iteration, size, hashing and equality all delegate to that list, while
 * membership and the text form walk this object's own iterator.
 */
package com.selrobex.drasator.api.update.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;

/**
 * A default {@link UpdateSequence} implementation
 */
public class DefaultUpdateSequence implements UpdateSequence {
    private final ImmutableList<UpdateOperation> mOperations;

    public DefaultUpdateSequence(final Collection<UpdateOperation> theOperations) {
        // Guava's copyOf rejects a null collection or null elements, and later changes to the
        // passed collection are not seen here.
        mOperations = ImmutableList.copyOf(theOperations);
    }

    @Override
    public boolean contains(final UpdateOperation theOperation) {
        return Iterables.contains(this, theOperation);
    }

    @Override
    public Iterator<UpdateOperation> iterator() {
        return mOperations.iterator();
    }

    @Override
    public int size() {
        return mOperations.size();
    }

    @Override
    public String toString() {
        // The first operation gets no indent: operations A and B give "UpdateSequence [\nA\n
        // B\n]".
        return "UpdateSequence [\n" + Joiner.on("\n   ").join(this) + "\n]";
    }

    @Override
    public int hashCode() {
        return mOperations.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only this class and its subclasses qualify, so another UpdateSequence with the same
        // operations is never equal.
        if (!(obj instanceof DefaultUpdateSequence)) {
            return false;
        }

        DefaultUpdateSequence other = (DefaultUpdateSequence) obj;
        // Order and duplicates matter: the operation lists are compared element by element.
        return mOperations.equals(other.mOperations);
    }
}
