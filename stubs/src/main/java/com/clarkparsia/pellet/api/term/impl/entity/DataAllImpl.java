// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DataAllImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DataAll; equal to any DataAll with equal components.
 */
public final class DataAllImpl extends AbstractTerm implements DataAll {

    private final DataProperty mProperty;
    private final Datatype mQualification;

    public DataAllImpl(final DataProperty theProperty, final Datatype theQualification) {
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
        return "DataAll";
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
