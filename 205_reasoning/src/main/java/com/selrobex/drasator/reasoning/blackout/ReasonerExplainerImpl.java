/*
 * Adapts an axiom-level explainer to the ReasonerExplainer interface. The shared inconsistency
 * marker is passed straight through with no axiom. Any other expression is first converted to
 * axioms with declarations dropped, and the single remaining axiom is passed along. Any exception
 * is logged and becomes an empty result instead of reaching the caller.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReasonerExplainerImpl implements ReasonerExplainer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReasonerExplainerImpl.class);

	private final DrasatorAxiomExplainer mExplanation;

	ReasonerExplainerImpl(final DrasatorAxiomExplainer theAxiomExplainer) {
		mExplanation = theAxiomExplainer;
	}
	@Override
	public Iterable<Proof> explain(final com.drasator.stark.Axiom theExpr, final Options theOptions) {
		try {
			// This is an identity comparison with the shared marker; the inconsistency case has no
			// axiom to explain, so null is passed as the axiom.
			if (theExpr == DrasatorExplainer.INCONSISTENCY) {
				return mExplanation.explain(theExpr, null, theOptions);
			}
			else {
				final Axiom aAxiom = getExplanationAxiom(theExpr);

				// A null axiom means the expression converted to nothing but declarations, or to
				// nothing at all, so control falls through to the empty result.
				if (aAxiom != null) {
					return  mExplanation.explain(theExpr, aAxiom, theOptions);
				}
			}
		}
		catch (Exception e) {
			// This catch also absorbs the UnsupportedOperationException thrown when more than one
			// axiom remains, so callers then see an empty iterable.
			LOGGER.error("Explanation failed", e);
		}

		return ImmutableList.of();
	}

	private static Axiom getExplanationAxiom(final com.drasator.stark.Axiom theExpr) {

		Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theExpr);

		// Declarations are dropped before counting, so an expression yielding one axiom plus its
		// entity declarations still counts as a single axiom.
		aAxioms = Collections2.filter(aAxioms, Predicates.not(Predicates.instanceOf(Declaration.class)));

		if (aAxioms.size() > 1) {
			throw new UnsupportedOperationException("Cannot complete, multiple axioms to explain were found: " + aAxioms);
		}

		return Iterables.getFirst(aAxioms, null);
	}
}
