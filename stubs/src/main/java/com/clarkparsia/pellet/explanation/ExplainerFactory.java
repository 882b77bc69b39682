// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.explanation.ExplainerFactory
package com.clarkparsia.pellet.explanation;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Creates explainers of knowledge bases.
 */
public final class ExplainerFactory {

    private ExplainerFactory() {
    }

    /**
     * An explainer of one knowledge base.
     */
    public interface Explainer {

        /**
         * @return justifications of the inconsistency of the knowledge base: minimal sets of its axioms that are
         * inconsistent; none if it is consistent
         */
        Iterator<Set<Axiom>> explainInconsistency();
    }

    /**
     * @return an explainer that finds one justification of an inconsistency by dropping, from a copy of the
     * knowledge base, each axiom whose removal leaves it inconsistent
     */
    public static Explainer createExplainer(final KnowledgeBase theKB) {
        return () -> {
            if (theKB.isConsistent()) {
                return Collections.emptyIterator();
            }
            final KnowledgeBase aCopy = theKB.copy();
            final Set<Axiom> aJustification = Sets.newLinkedHashSet(aCopy.getAxioms());
            for (Axiom aAxiom : ImmutableList.copyOf(aJustification)) {
                aCopy.remove(aAxiom);
                if (aCopy.isConsistent()) {
                    aCopy.add(aAxiom);
                }
                else {
                    aJustification.remove(aAxiom);
                }
            }
            return Iterators.singletonIterator(aJustification);
        };
    }
}
