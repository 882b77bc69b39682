// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataSomeImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataSome; equal to any DataSome with equal components.
 */
public final class DataSomeImpl extends AbstractTerm implements DataSome {

    private final DataProperty mProperty;
    private final Datatype mQualification;

    public DataSomeImpl(final DataProperty theProperty, final Datatype theQualification) {
        mProperty = theProperty;
        mQualification = theQualification;
    }

    @Override
    public DataProperty getProperty() {
        return mProperty;
    }

    @Override
    public Datatype getQualification() {
        return mQualification;
    }

    @Override
    public String getKind() {
        return "DataSome";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mQualification));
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
