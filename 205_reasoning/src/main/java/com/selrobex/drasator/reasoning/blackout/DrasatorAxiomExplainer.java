package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.Proof;

/**
 * <p>Explains the entailment of an axiom, producing {@link Proof}s for the given expression.</p>
 *
 * @see DrasatorBlackBoxExplanation
 */
interface DrasatorAxiomExplainer {
	/**
	 * Produces proofs that theAxiom is entailed, reported against theExpr.
	 */
	Iterable<Proof> explain(com.drasator.stark.Axiom theExpr, Axiom theAxiom, Options theOptions);
}
