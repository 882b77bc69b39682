// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataMinImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataMin; equal to any DataMin with equal components.
 */
public final class DataMinImpl extends AbstractTerm implements DataMin {

    private final DataProperty mProperty;
    private final int mCardinality;
    private final Datatype mQualification;

    public DataMinImpl(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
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
        return "DataMin";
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
