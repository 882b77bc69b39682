// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.AnnotationPropertyDomainImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of AnnotationPropertyDomain; equal to any AnnotationPropertyDomain with equal components.
 */
public final class AnnotationPropertyDomainImpl extends AbstractTerm implements AnnotationPropertyDomain {

    private final AnnotationProperty mProperty;
    private final Term mDomain;

    public AnnotationPropertyDomainImpl(final AnnotationProperty theProperty, final Term theDomain) {
        mProperty = theProperty;
        mDomain = theDomain;
    }

    @Override
    public AnnotationProperty getProperty() {
        return mProperty;
    }

    @Override
    public Term getDomain() {
        return mDomain;
    }

    @Override
    public String getKind() {
        return "AnnotationPropertyDomain";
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
