// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.function.BindAtomImpl
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of BindAtom; equal to any BindAtom with equal components.
 */
public final class BindAtomImpl extends AbstractTerm implements BindAtom {

    private final Variable mVar;
    private final Expression mValue;

    public BindAtomImpl(final Variable theVar, final Expression theValue) {
        mVar = theVar;
        mValue = theValue;
    }

    @Override
    public Variable getVar() {
        return mVar;
    }

    @Override
    public Expression getValue() {
        return mValue;
    }

    @Override
    public String getKind() {
        return "BindAtom";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mVar), componentOf(mValue));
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
