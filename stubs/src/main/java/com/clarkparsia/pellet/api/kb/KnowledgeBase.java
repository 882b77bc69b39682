// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.KnowledgeBase
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Collection;

/**
 * A set of axioms, and the reasoning about them.
 */
public interface KnowledgeBase {

    /**
     * @return the axioms of the knowledge base
     */
    Collection<Axiom> getAxioms();

    boolean add(Axiom theAxiom);

    boolean add(Iterable<? extends Axiom> theAxioms);

    boolean remove(Axiom theAxiom);

    boolean contains(Axiom theAxiom);
}
