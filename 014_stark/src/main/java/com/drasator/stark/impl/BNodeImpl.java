/*
 * Represents a blank node by its id string alone: equality and hash use only the id, and toString
 * puts '_:' in front of it.
 */
package com.drasator.stark.impl;

import com.drasator.stark.BNode;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A blank node kept as its id. Its string form is "_:" followed by the id.
 */
public final class BNodeImpl implements BNode {

    private final String mId;

    public BNodeImpl(@Nonnull final String theId) {
        mId = Objects.requireNonNull(theId);
    }

    @Nonnull
    @Override
    public String id() {
        return mId;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        // Accepts any BNode whose id() equals this id, so equality holds across BNode classes.
        return theObj instanceof BNode && mId.equals(((BNode) theObj).id());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return "_:" + mId;
    }
}
