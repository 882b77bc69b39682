// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataHasValueImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataHasValue; equal to any DataHasValue with equal components.
 */
public final class DataHasValueImpl extends AbstractTerm implements DataHasValue {

    private final DataProperty mProperty;
    private final Literal mValue;

    public DataHasValueImpl(final DataProperty theProperty, final Literal theValue) {
        mProperty = theProperty;
        mValue = theValue;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public Literal getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "DataHasValue";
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
