// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation
package com.clarkparsia.pellet.explanation.impl;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.util.SatisfiabilityConverter;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>Black-box explanation: finds a justification of an entailment (a minimal set of axioms that entails it) by
 * asking fresh knowledge bases for the entailment. The axioms about the entities of the entailment are added,
 * then those about the entities they mention, until the entailment follows; then each axiom that isn't needed is
 * dropped.</p>
 */
public class BlackBoxExplanation {

    protected static final Logger log = Logger.getLogger(BlackBoxExplanation.class.getName());

    private final Factory<KnowledgeBase> mFactory;

    /**
     * The knowledge base being explained.
     */
    private KnowledgeBase mKB;

    public BlackBoxExplanation(final Factory<KnowledgeBase> theFactory) {
        mFactory = theFactory;
    }

    /**
     * @param theKB the knowledge base
     * @param theEntailment an axiom the knowledge base entails
     * @return a justification of the entailment, empty if it is not entailed
     */
    public synchronized Set<Axiom> explain(final KnowledgeBase theKB, final Axiom theEntailment) {
        mKB = theKB;
        try {
            if (!isInitiallyEntailed(theEntailment)) {
                return Collections.emptySet();
            }

            final Set<Axiom> aAxioms = expand(theEntailment);
            if (!isEntailed(aAxioms, theEntailment)) {
                log.fine("The axioms about the entailment don't entail it: " + theEntailment);
                return Collections.emptySet();
            }
            return contract(aAxioms, theEntailment);
        }
        finally {
            mKB = null;
        }
    }

    /**
     * @return true if the knowledge base being explained entails the axiom
     */
    protected boolean isInitiallyEntailed(final Axiom theEntailment) {
        return isEntailed(mKB.getAxioms(), theEntailment);
    }

    /**
     * Add the axioms of the knowledge base that mention the entity.
     */
    protected void addDefiningAxioms(final NamedEntity theEntity, final Set<Axiom> theExpansions) {
        theExpansions.addAll(mKB.getAxioms(theEntity));
    }

    private Set<Axiom> expand(final Axiom theEntailment) {
        final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
        final Set<NamedEntity> aSeen = Sets.newHashSet();
        Set<NamedEntity> aFrontier = TermCollector.collect(theEntailment, NamedEntity.class);

        while (!aFrontier.isEmpty()) {
            final Set<Axiom> aNew = Sets.newLinkedHashSet();
            for (NamedEntity aEntity : aFrontier) {
                if (aSeen.add(aEntity)) {
                    addDefiningAxioms(aEntity, aNew);
                }
            }
            aNew.removeAll(aAxioms);
            aAxioms.addAll(aNew);
            if (isEntailed(aAxioms, theEntailment)) {
                break;
            }

            aFrontier = Sets.newLinkedHashSet();
            for (Axiom aAxiom : aNew) {
                for (NamedEntity aEntity : TermCollector.collect(aAxiom, NamedEntity.class)) {
                    if (!aSeen.contains(aEntity)) {
                        aFrontier.add(aEntity);
                    }
                }
            }
        }
        return aAxioms;
    }

    private Set<Axiom> contract(final Set<Axiom> theAxioms, final Axiom theEntailment) {
        final Set<Axiom> aJustification = Sets.newLinkedHashSet(theAxioms);
        for (Axiom aAxiom : ImmutableList.copyOf(theAxioms)) {
            aJustification.remove(aAxiom);
            if (!isEntailed(aJustification, theEntailment)) {
                aJustification.add(aAxiom);
            }
        }
        return aJustification;
    }

    /**
     * @return true if a knowledge base of the axioms entails the entailment
     */
    protected boolean isEntailed(final Iterable<? extends Axiom> theAxioms, final Axiom theEntailment) {
        final KnowledgeBase aKB = mFactory.create();
        aKB.add(theAxioms);
        if (theEntailment instanceof AtomicQueryAtom) {
            return aKB.ask((AtomicQueryAtom) theEntailment);
        }
        return !aKB.isSatisfiable(SatisfiabilityConverter.convert(theEntailment));
    }
}
