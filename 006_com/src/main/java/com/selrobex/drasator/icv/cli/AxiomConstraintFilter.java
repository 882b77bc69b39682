package com.selrobex.drasator.icv.cli;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.google.common.base.Predicate;

/**
 * <p>Predicate returning true if the axioms are constraints and thus can be parsed and used as constraints in Drasator</p>
 */
public class AxiomConstraintFilter
        extends BaseTermVisitor<Boolean> implements Predicate<Axiom> {

    @Override
    protected Boolean defaultVisit(final Term theTerm) {
        // Any term that reaches the default visit counts as a constraint only when it is a class
        // axiom or a property axiom. Every other axiom kind yields false.
        return theTerm instanceof ClassAxiom || theTerm instanceof PropertyAxiom;
    }

    @Override
    public boolean apply(final Axiom theA) {

        // The predicate is decided entirely by the visitor's result for the axiom.
        return theA.accept(this);
    }
}
