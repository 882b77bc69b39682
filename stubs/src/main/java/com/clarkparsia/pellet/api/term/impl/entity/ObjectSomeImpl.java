// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectSomeImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectSome; equal to any ObjectSome with equal components.
 */
public final class ObjectSomeImpl extends AbstractTerm implements ObjectSome {

    private final ObjectProperty mProperty;
    private final ClassExpression mQualification;

    public ObjectSomeImpl(final ObjectProperty theProperty, final ClassExpression theQualification) {
        mProperty = theProperty;
        mQualification = theQualification;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public ClassExpression getQualification() {
        return mQualification;
    }

    @Override
    public String getKind() {
        return "ObjectSome";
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
