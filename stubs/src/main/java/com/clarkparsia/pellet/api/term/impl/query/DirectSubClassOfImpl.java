// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.DirectSubClassOfImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DirectSubClassOf; equal to any DirectSubClassOf with equal components.
 */
public final class DirectSubClassOfImpl extends AbstractTerm implements DirectSubClassOf {

    private final ClassExpression mSub;
    private final ClassExpression mSuper;

    public DirectSubClassOfImpl(final ClassExpression theSub, final ClassExpression theSuper) {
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
        return "DirectSubClassOf";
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
