// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.DataPropertyRangeImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataPropertyRange; equal to any DataPropertyRange with equal components.
 */
public final class DataPropertyRangeImpl extends AbstractTerm implements DataPropertyRange {

    private final DataProperty mProperty;
    private final Datatype mRange;

    public DataPropertyRangeImpl(final DataProperty theProperty, final Datatype theRange) {
        mProperty = theProperty;
        mRange = theRange;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public Datatype getRange() {
        return mRange;
    }

    @Override
    public String getKind() {
        return "DataPropertyRange";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mRange));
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
