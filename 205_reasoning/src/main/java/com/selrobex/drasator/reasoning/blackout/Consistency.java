/*
 * Builds ConsistencyResult values around a nullable Boolean, where null means the check was not
 * run. Unknown and consistent outcomes are shared constants. A Pellet result and a proof-backed
 * result are anonymous subclasses that override computeProof. explain calls computeProof only for
 * a false result and caches the first non-null proof it gets.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.explanation.ExplainerFactory;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Set;

public class Consistency {

	private Consistency () {}

	private static final ConsistencyResult NOT_COMPUTED = new ConsistencyResultBase(null);

	private static final ConsistencyResult CONSISTENT = new ConsistencyResultBase(true);

	public static ConsistencyResult unknown() {
		return NOT_COMPUTED;
	}

	public static ConsistencyResult consistent() {
		return CONSISTENT;
	}

	public static ConsistencyResult forPellet(final KnowledgeBase theKB) {
		// The knowledge base is checked here, when the result is created, not later when it is
		// read.
		final boolean isConsistent = theKB.isConsistent();
		
		return new ConsistencyResultBase(isConsistent) {
            @Override
			protected Proof computeProof() {
                // The explainer runs only when explain is first called on an inconsistent result.
                // Only the first explanation is used, and an empty axiom set stands in when none
                // is returned.
                final Iterator<Set<Axiom>> aPelletExplanatations = ExplainerFactory.createExplainer(
						theKB).explainInconsistency();

				// Grab only the first explanation if available
				final Set<Axiom> aPelletExplanatation = Iterators.getNext(aPelletExplanatations, ImmutableSet.<Axiom>of());

				return Proofs.forExpressions(DrasatorExplainer.INCONSISTENCY, ProofType.VIOLATED, ReasoningUtils.convertToExpressions(aPelletExplanatation));

            }
        };
	}

	/**
	 * Marks the result as inconsistent; explain returns theProof exactly as given.
	 */
	public static ConsistencyResult forProof(final Proof theProof) {
		return new ConsistencyResultBase(false) {
			@Override
			protected Proof computeProof() {
				return theProof;
			}
		};
	}

	private static class ConsistencyResultBase implements ConsistencyResult {
		private final Boolean mResult;

		/**
		 * Filled lazily by explain; consistent and unknown results never fill it.
		 */
		private Proof mExplanation;

		public ConsistencyResultBase(final Boolean theResult) {
			mResult = theResult;
			if (theResult != null && theResult) {
				mExplanation = null;
			}
		}

		@Override
		public String toString() {
			return String.format("Consistent(%s)", isKnown() ? isConsistent() : "UNKNOWN");
		}

		@Override
		public boolean isKnown() {
			return mResult != null;
		}

		@Override
		public boolean isConsistent() {
			Preconditions.checkState(isKnown(), "Consistency result is now known");
			return mResult.booleanValue();
		}

		@Override
		public Proof explain() {
			Preconditions.checkState(isKnown(), "Consistency result is now known");
			// A consistent result returns null without calling computeProof. A null proof is not
			// cached, so computeProof runs again on the next call.
			if (mExplanation == null && !mResult) {
				mExplanation = computeProof();
			}

			return mExplanation;
		}

		/**
		 * Reached only for a false result whose subclass does not override this method.
		 */
		protected Proof computeProof() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Boolean asBoolean() {
			// Unknown maps to null instead of the IllegalStateException that isConsistent throws.
			return !isKnown() ? null : isConsistent();
		}
	}

}
