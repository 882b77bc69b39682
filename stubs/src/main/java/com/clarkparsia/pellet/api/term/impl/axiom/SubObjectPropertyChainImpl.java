// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SubObjectPropertyChainImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * Immutable value of SubObjectPropertyChain; equal to any SubObjectPropertyChain with equal components.
 */
public final class SubObjectPropertyChainImpl extends AbstractTerm implements SubObjectPropertyChain {

    private final List<ObjectProperty> mSub;
    private final ObjectProperty mSuper;

    public SubObjectPropertyChainImpl(final List<ObjectProperty> theSub, final ObjectProperty theSuper) {
        mSub = theSub == null ? ImmutableList.of() : ImmutableList.copyOf(theSub);
        mSuper = theSuper;
    }

    @Override
    public List<ObjectProperty> getSub() {
        return mSub;
    }

    @Override
    public ObjectProperty getSuper() {
        return mSuper;
    }

    @Override
    public String getKind() {
        return "SubObjectPropertyChain";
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
