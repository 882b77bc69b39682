// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.TableauEntailmentChecker
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Decides whether a knowledge base entails axioms.
 */
public interface TableauEntailmentChecker {

    boolean isEntailed(Axiom theAxiom);

    /**
     * @return true if the knowledge base entails every one of the axioms
     */
    default boolean isEntailed(final Iterable<? extends Axiom> theAxioms) {
        for (Axiom aAxiom : theAxioms) {
            if (!isEntailed(aAxiom)) {
                return false;
            }
        }
        return true;
    }
}
