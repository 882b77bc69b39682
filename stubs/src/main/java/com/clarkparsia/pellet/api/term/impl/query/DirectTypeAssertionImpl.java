// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.query.DirectTypeAssertionImpl
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of DirectTypeAssertion; equal to any DirectTypeAssertion with equal components.
 */
public final class DirectTypeAssertionImpl extends AbstractTerm implements DirectTypeAssertion {

    private final Individual mIndividual;
    private final ClassExpression mType;

    public DirectTypeAssertionImpl(final Individual theIndividual, final ClassExpression theType) {
        mIndividual = theIndividual;
        mType = theType;
    }

    @Override
    public Individual getIndividual() {
        return mIndividual;
    }

    @Override
    public ClassExpression getType() {
        return mType;
    }

    @Override
    public String getKind() {
        return "DirectTypeAssertion";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mIndividual), componentOf(mType));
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
