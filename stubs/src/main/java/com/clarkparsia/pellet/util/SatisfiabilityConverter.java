// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.SatisfiabilityConverter
package com.clarkparsia.pellet.util;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.*;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import java.util.List;

/**
 * Turns an axiom into a class that is unsatisfiable exactly when the axiom is entailed.
 */
public final class SatisfiabilityConverter {

    private SatisfiabilityConverter() {
    }

    /**
     * @throws UnsupportedOperationException for an axiom whose entailment isn't expressed by a class
     */
    public static ClassExpression convert(final Axiom theAxiom) {
        if (theAxiom instanceof SubClassOf) {
            return and(((SubClassOf) theAxiom).getSub(), not(((SubClassOf) theAxiom).getSuper()));
        }
        if (theAxiom instanceof EquivalentClasses) {
            final List<ClassExpression> aArgs = ImmutableList.copyOf(((EquivalentClasses) theAxiom).getArgs());
            final List<ClassExpression> aCases = Lists.newArrayList();
            for (int i = 0; i + 1 < aArgs.size(); i++) {
                aCases.add(and(aArgs.get(i), not(aArgs.get(i + 1))));
                aCases.add(and(aArgs.get(i + 1), not(aArgs.get(i))));
            }
            return aCases.isEmpty() ? Classes.NOTHING : aCases.size() == 1 ? aCases.get(0) : TermFactory.or(aCases);
        }
        if (theAxiom instanceof DisjointClasses) {
            final List<ClassExpression> aArgs = ImmutableList.copyOf(((DisjointClasses) theAxiom).getArgs());
            final List<ClassExpression> aCases = Lists.newArrayList();
            for (int i = 0; i < aArgs.size(); i++) {
                for (int j = i + 1; j < aArgs.size(); j++) {
                    aCases.add(and(aArgs.get(i), aArgs.get(j)));
                }
            }
            return aCases.isEmpty() ? Classes.NOTHING : aCases.size() == 1 ? aCases.get(0) : TermFactory.or(aCases);
        }
        if (theAxiom instanceof TypeAssertion) {
            return and(TermFactory.oneOf(((TypeAssertion) theAxiom).getIndividual()), not(((TypeAssertion) theAxiom).getType()));
        }
        if (theAxiom instanceof ObjectPropertyAssertion) {
            final ObjectPropertyAssertion aAssertion = (ObjectPropertyAssertion) theAxiom;
            return and(TermFactory.oneOf(aAssertion.getSubject()), TermFactory.all(aAssertion.getProperty(), not(TermFactory.oneOf(aAssertion.getObject()))));
        }
        if (theAxiom instanceof DataPropertyAssertion && ((DataPropertyAssertion) theAxiom).getObject() instanceof Literal) {
            final DataPropertyAssertion aAssertion = (DataPropertyAssertion) theAxiom;
            return and(TermFactory.oneOf(aAssertion.getSubject()),
                       TermFactory.all(aAssertion.getProperty(), TermFactory.dataNot(TermFactory.dataOneOf((Literal) aAssertion.getObject()))));
        }
        if (theAxiom instanceof SameIndividual) {
            final List<Individual> aArgs = ImmutableList.copyOf(((SameIndividual) theAxiom).getArgs());
            final List<ClassExpression> aCases = Lists.newArrayList();
            for (int i = 0; i + 1 < aArgs.size(); i++) {
                aCases.add(and(TermFactory.oneOf(aArgs.get(i)), not(TermFactory.oneOf(aArgs.get(i + 1)))));
            }
            return aCases.isEmpty() ? Classes.NOTHING : aCases.size() == 1 ? aCases.get(0) : TermFactory.or(aCases);
        }
        if (theAxiom instanceof DifferentIndividuals) {
            final List<Individual> aArgs = ImmutableList.copyOf(((DifferentIndividuals) theAxiom).getArgs());
            final List<ClassExpression> aCases = Lists.newArrayList();
            for (int i = 0; i < aArgs.size(); i++) {
                for (int j = i + 1; j < aArgs.size(); j++) {
                    aCases.add(and(TermFactory.oneOf(aArgs.get(i)), TermFactory.oneOf(aArgs.get(j))));
                }
            }
            return aCases.isEmpty() ? Classes.NOTHING : aCases.size() == 1 ? aCases.get(0) : TermFactory.or(aCases);
        }
        if (theAxiom instanceof ObjectPropertyDomain) {
            final ObjectPropertyDomain aAxiom = (ObjectPropertyDomain) theAxiom;
            return and(TermFactory.some(aAxiom.getProperty(), Classes.THING), not(aAxiom.getDomain()));
        }
        if (theAxiom instanceof ObjectPropertyRange) {
            final ObjectPropertyRange aAxiom = (ObjectPropertyRange) theAxiom;
            return and(TermFactory.some(aAxiom.getProperty().inverse(), Classes.THING), not(aAxiom.getRange()));
        }
        if (theAxiom instanceof DataPropertyDomain) {
            final DataPropertyDomain aAxiom = (DataPropertyDomain) theAxiom;
            return and(TermFactory.some(aAxiom.getProperty(), Datatypes.TOP), not(aAxiom.getDomain()));
        }
        if (theAxiom instanceof ObjectFunctional) {
            return TermFactory.min(((ObjectFunctional) theAxiom).getProperty(), 2, Classes.THING);
        }
        if (theAxiom instanceof DataFunctional) {
            return TermFactory.min(((DataFunctional) theAxiom).getProperty(), 2, Datatypes.TOP);
        }
        if (theAxiom instanceof ObjectInverseFunctional) {
            return TermFactory.min(((ObjectInverseFunctional) theAxiom).getProperty().inverse(), 2, Classes.THING);
        }
        throw new UnsupportedOperationException("No satisfiability test for " + theAxiom);
    }

    private static ClassExpression and(final ClassExpression theFirst, final ClassExpression theSecond) {
        return TermFactory.and(theFirst, theSecond);
    }

    private static ClassExpression not(final ClassExpression theClass) {
        return TermFactory.not(theClass);
    }
}
