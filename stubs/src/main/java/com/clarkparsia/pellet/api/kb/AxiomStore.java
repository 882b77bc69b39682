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

    boolean remove(Axiom theAxiom);

    boolean contains(Axiom theAxiom);
}
