/*
 * Wraps an existing blank node and forwards each BNode call to it, so subclasses can add behaviour
 * while the wrapped node supplies the identifier, string value, equality and hash code.
 */
package com.selrobex.drasator.graph.ids;

import com.google.common.collect.ForwardingObject;

import org.openrdf.model.BNode;

public class ForwardingBNode extends ForwardingObject implements BNode{
    final BNode mDelegate;
    public ForwardingBNode(BNode theBNode) {
        mDelegate = theBNode;
    }
    @Override
    protected BNode delegate() {
        return mDelegate;
    }

    @Override
    public String getID() {
        return delegate().getID();
    }

    @Override
    public String stringValue() {
        return delegate().stringValue();
    }

    @Override
    public boolean equals(Object theOther) {
        // Equality and hash code both come from the wrapped node, which keeps the two consistent
        // with each other.
        return delegate().equals(theOther);
    }

    @Override
    public int hashCode() {
        return delegate().hashCode();
    }
}
