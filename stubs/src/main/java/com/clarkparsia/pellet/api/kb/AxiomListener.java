// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.AxiomListener
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Told about the axioms added to and removed from a knowledge base.
 */
public interface AxiomListener {

    void axiomAdded(Axiom theAxiom);

    void axiomRemoved(Axiom theAxiom);
}
