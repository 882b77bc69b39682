// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.entity.NamedIndividualImpl
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;

/**
 * Immutable value of NamedIndividual; equal to any NamedIndividual with equal components.
 */
public final class NamedIndividualImpl extends AbstractTerm implements NamedIndividual {

    private final String mName;

    public NamedIndividualImpl(final String theName) {
        mName = theName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getKind() {
        return "NamedIndividual";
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
