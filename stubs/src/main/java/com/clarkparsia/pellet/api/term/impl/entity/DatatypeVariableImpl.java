// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.DatatypeVariableImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DatatypeVariable; equal to any DatatypeVariable with equal components.
 */
public final class DatatypeVariableImpl extends AbstractTerm implements DatatypeVariable {

    private final String mName;

    public DatatypeVariableImpl(final String theName) {
        mName = theName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getKind() {
        return "DatatypeVariable";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mName));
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
