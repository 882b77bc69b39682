// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.function.FilterAtomImpl
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of FilterAtom; equal to any FilterAtom with equal components.
 */
public final class FilterAtomImpl extends AbstractTerm implements FilterAtom {

    private final Expression mValue;

    public FilterAtomImpl(final Expression theValue) {
        mValue = theValue;
    }

    @Override
    public Expression getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "FilterAtom";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mValue));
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
