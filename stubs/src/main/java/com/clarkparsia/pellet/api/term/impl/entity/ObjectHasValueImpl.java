// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectHasValueImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectHasValue; equal to any ObjectHasValue with equal components.
 */
public final class ObjectHasValueImpl extends AbstractTerm implements ObjectHasValue {

    private final ObjectProperty mProperty;
    private final Individual mValue;

    public ObjectHasValueImpl(final ObjectProperty theProperty, final Individual theValue) {
        mProperty = theProperty;
        mValue = theValue;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public Individual getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "ObjectHasValue";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mValue));
    }

    @Override
    public <T> T accept(final TermVisitor<T> theVisitor) {
        return theVisitor.visit(this);
    }

    @Override
    public void accept(final TermVisitorVoid theVisitor) {
        theVisitor.visit(this);
    }
}
