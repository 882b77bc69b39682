// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.AxiomStore
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import java.util.Collection;

/**
 * A set of axioms.
 */
public interface AxiomStore {

    Collection<Axiom> getAxioms();

    boolean add(Axiom theAxiom);

    /**
     * Add the axioms.
     *
     * @return true if one of them was not in the store
     */
    default boolean add(final Iterable<? extends Axiom> theAxioms) {
        boolean aAdded = false;
        for (Axiom aAxiom : theAxioms) {
            aAdded |= add(aAxiom);
        }
        return aAdded;
    }

    boolean remove(Axiom theAxiom);

    boolean contains(Axiom theAxiom);
}
