// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SubAnnotationPropertyOfImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of SubAnnotationPropertyOf; equal to any SubAnnotationPropertyOf with equal components.
 */
public final class SubAnnotationPropertyOfImpl extends AbstractTerm implements SubAnnotationPropertyOf {

    private final AnnotationProperty mSub;
    private final AnnotationProperty mSuper;

    public SubAnnotationPropertyOfImpl(final AnnotationProperty theSub, final AnnotationProperty theSuper) {
        mSub = theSub;
        mSuper = theSuper;
    }

    @Override
    public AnnotationProperty getSub() {
        return mSub;
    }

    @Override
    public AnnotationProperty getSuper() {
        return mSuper;
    }

    @Override
    public String getKind() {
        return "SubAnnotationPropertyOf";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mSub), componentOf(mSuper));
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
