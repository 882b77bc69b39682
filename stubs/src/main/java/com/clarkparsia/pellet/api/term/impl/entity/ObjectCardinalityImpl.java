// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectCardinalityImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectCardinality; equal to any ObjectCardinality with equal components.
 */
public final class ObjectCardinalityImpl extends AbstractTerm implements ObjectCardinality {

    private final ObjectProperty mProperty;
    private final int mCardinality;
    private final ClassExpression mQualification;

    public ObjectCardinalityImpl(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
        mProperty = theProperty;
        mCardinality = theCardinality;
        mQualification = theQualification;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public int getCardinality() {
        return mCardinality;
    }

    @Override
    public ClassExpression getQualification() {
        return mQualification;
    }

    @Override
    public String getKind() {
        return "ObjectCardinality";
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
