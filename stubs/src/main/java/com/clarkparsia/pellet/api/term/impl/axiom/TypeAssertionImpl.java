// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.TypeAssertionImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of TypeAssertion; equal to any TypeAssertion with equal components.
 */
public final class TypeAssertionImpl extends AbstractTerm implements TypeAssertion {

    private final Individual mIndividual;
    private final ClassExpression mType;

    public TypeAssertionImpl(final Individual theIndividual, final ClassExpression theType) {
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
        return "TypeAssertion";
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
