package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Collection;
import java.util.Set;

/**
 * Holds axioms of type A for one TableauKB. Each added axiom may carry one or more explanations,
 * sets of axioms stating why it is present.
 */
public interface Box<A extends Axiom> {

    /**
     * The knowledge base this box belongs to.
     */
    TableauKB getKB();

    /**
     * Get the axioms within this box.
     *
     * @return the axioms stored in this box
     */
    Collection<A> getAxioms();

    /**
     * Adds an axiom to this Box.
     * @param axiom the axiom to add
     * @return true if the axiom was added
     */
    boolean add(final A axiom);

    /**
     * Adds an axiom to this Box, track the explanation as to why it was added
     */
    boolean add(final A the_axiom, final Set<Axiom> the_explanation);

    /**
     * Removes an axiom from this Box.
     * @param axiom the axiom to remove
     * @return true if the axiom was removed
     */
    boolean remove(final A axiom);

    /**
     * Returns the explanation as to why this axiom exists
     * @param axiom the axiom to check for explanations
     * @return an explanation
     */
    Set<Axiom> getAxiomExplanation(final A axiom);

    /**
     * Returns the explanations as to why this axiom exists
     */
    Set<Set<Axiom>> getAxiomExplanations(final A axiom);

    void prepare();
}
