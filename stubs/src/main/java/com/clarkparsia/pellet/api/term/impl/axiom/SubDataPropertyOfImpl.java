// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SubDataPropertyOfImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of SubDataPropertyOf; equal to any SubDataPropertyOf with equal components.
 */
public final class SubDataPropertyOfImpl extends AbstractTerm implements SubDataPropertyOf {

    private final DataProperty mSub;
    private final DataProperty mSuper;

    public SubDataPropertyOfImpl(final DataProperty theSub, final DataProperty theSuper) {
        mSub = theSub;
        mSuper = theSuper;
    }

    @Override
    public DataProperty getSub() {
        return mSub;
    }

    @Override
    public DataProperty getSuper() {
        return mSuper;
    }

    @Override
    public String getKind() {
        return "SubDataPropertyOf";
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
