/*
 * Wraps a BNode and forwards id, toString, equals and hashCode straight to it, so a wrapper
 * prints, hashes and compares as its wrapped node does; subclasses only add constructors.
 */
package com.selrobex.drasator.graph.ids;

import com.google.common.collect.ForwardingObject;
import com.drasator.stark.BNode;

import javax.annotation.Nonnull;

public class ForwardingBNode extends ForwardingObject implements BNode {

    final BNode mDelegate;


    public ForwardingBNode(BNode theBNode) {
        mDelegate = theBNode;
    }

    @Override
    protected BNode delegate() {
        return mDelegate;
    }

    @Nonnull
    @Override
    public String id() {
        return delegate().id();
    }

    @Override
    public String toString() {
        return delegate().toString();
    }

    @Override
    public boolean equals(Object theOther) {
        // Equality is left to the wrapped node, so comparing two wrappers depends on how the
        // delegate treats an object of another class.
        return delegate().equals(theOther);
    }

    @Override
    public int hashCode() {
        return delegate().hashCode();
    }
}
