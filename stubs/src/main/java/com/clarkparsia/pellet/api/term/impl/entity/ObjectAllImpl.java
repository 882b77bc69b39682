// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.ObjectAllImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectAll; equal to any ObjectAll with equal components.
 */
public final class ObjectAllImpl extends AbstractTerm implements ObjectAll {

    private final ObjectProperty mProperty;
    private final ClassExpression mQualification;

    public ObjectAllImpl(final ObjectProperty theProperty, final ClassExpression theQualification) {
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
        return "ObjectAll";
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
