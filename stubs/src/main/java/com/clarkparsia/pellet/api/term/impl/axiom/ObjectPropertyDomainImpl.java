// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyDomainImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of ObjectPropertyDomain; equal to any ObjectPropertyDomain with equal components.
 */
public final class ObjectPropertyDomainImpl extends AbstractTerm implements ObjectPropertyDomain {

    private final ObjectProperty mProperty;
    private final ClassExpression mDomain;

    public ObjectPropertyDomainImpl(final ObjectProperty theProperty, final ClassExpression theDomain) {
        mProperty = theProperty;
        mDomain = theDomain;
    }

    @Override
    public ObjectProperty getProperty() {
        return mProperty;
    }

    @Override
    public ClassExpression getDomain() {
        return mDomain;
    }

    @Override
    public String getKind() {
        return "ObjectPropertyDomain";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mProperty), componentOf(mDomain));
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
