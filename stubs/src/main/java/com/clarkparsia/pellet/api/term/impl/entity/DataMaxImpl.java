// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataMaxImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataMax; equal to any DataMax with equal components.
 */
public final class DataMaxImpl extends AbstractTerm implements DataMax {

    private final DataProperty mProperty;
    private final int mCardinality;
    private final Datatype mQualification;

    public DataMaxImpl(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
        mProperty = theProperty;
        mCardinality = theCardinality;
        mQualification = theQualification;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public int getCardinality() {
        return mCardinality;
    }

    @Override
    public Datatype getQualification() {
        return mQualification;
    }

    @Override
    public String getKind() {
        return "DataMax";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mCardinality), componentOf(mQualification));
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
