// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.impl.axiom.SameIndividualImpl
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.google.common.collect.ImmutableList;
import java.util.Set;

/**
 * Immutable value of SameIndividual; equal to any SameIndividual with equal components.
 */
public final class SameIndividualImpl extends AbstractTerm implements SameIndividual {

    private final Set<Individual> mArgs;

    public SameIndividualImpl(final Set<Individual> theArgs) {
        mArgs = theArgs == null ? com.google.common.collect.ImmutableSet.of() : com.google.common.collect.ImmutableSet.copyOf(theArgs);
    }

    @Override
    public Set<Individual> getArgs() {
        return mArgs;
    }

    @Override
    public String getKind() {
        return "SameIndividual";
    }

    @Override
    public ImmutableList<Object> getComponents() {
        return ImmutableList.<Object>of(componentOf(mArgs));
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
