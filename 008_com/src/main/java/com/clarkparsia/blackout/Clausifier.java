package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Turns normalized axioms into clauses.
 */
interface Clausifier {

	/**
	 * Clausify a normalized axiom.
	 *
	 * @param theAxiom the normalized axiom
	 * @param theOriginalAxiom the axiom of the knowledge base it was normalized from, which the clauses keep as their
	 *                         original
	 */
	void clausify(Axiom theAxiom, Axiom theOriginalAxiom);
}
