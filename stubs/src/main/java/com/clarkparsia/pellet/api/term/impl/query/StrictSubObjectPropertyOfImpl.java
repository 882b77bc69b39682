// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.StrictSubObjectPropertyOfImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of StrictSubObjectPropertyOf; equal to any StrictSubObjectPropertyOf with equal components.
 */
public final class StrictSubObjectPropertyOfImpl extends AbstractTerm implements StrictSubObjectPropertyOf {

    private final ObjectProperty mSub;
    private final ObjectProperty mSuper;

    public StrictSubObjectPropertyOfImpl(final ObjectProperty theSub, final ObjectProperty theSuper) {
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
        return "StrictSubObjectPropertyOf";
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
