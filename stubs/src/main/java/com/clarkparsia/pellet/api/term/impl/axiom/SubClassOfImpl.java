// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SubClassOfImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of SubClassOf; equal to any SubClassOf with equal components.
 */
public final class SubClassOfImpl extends AbstractTerm implements SubClassOf {

    private final ClassExpression mSub;
    private final ClassExpression mSuper;

    public SubClassOfImpl(final ClassExpression theSub, final ClassExpression theSuper) {
        mSub = theSub;
        mSuper = theSuper;
    }

    @Override
    public ClassExpression getSub() {
        return mSub;
    }

    @Override
    public ClassExpression getSuper() {
        return mSuper;
    }

    @Override
    public String getKind() {
        return "SubClassOf";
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
