// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SubObjectPropertyOfImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of SubObjectPropertyOf; equal to any SubObjectPropertyOf with equal components.
 */
public final class SubObjectPropertyOfImpl extends AbstractTerm implements SubObjectPropertyOf {

    private final ObjectProperty mSub;
    private final ObjectProperty mSuper;

    public SubObjectPropertyOfImpl(final ObjectProperty theSub, final ObjectProperty theSuper) {
        mSub = theSub;
        mSuper = theSuper;
    }

    @Override
    public ObjectProperty getSub() {
        return mSub;
    }

    @Override
    public ObjectProperty getSuper() {
        return mSuper;
    }

    @Override
    public String getKind() {
        return "SubObjectPropertyOf";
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
