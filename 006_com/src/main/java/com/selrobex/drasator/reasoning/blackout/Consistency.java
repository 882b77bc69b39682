/*
 * Wraps a knowledge base's consistency verdict together with a proof of inconsistency that is only
 * produced on request. Results come from factory methods: a shared unknown result, a shared
 * consistent result, one computed from a Pellet knowledge base, or one fixed as inconsistent with
 * a given proof. ConsistencyResultBase holds a tri-state Boolean and caches the proof after the
 * first explain call. Subclasses supply the proof by overriding computeProof.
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

/**
 * <p>Representation of the consistency of a specific knowledge base</p>
 *
 */
public class Consistency {
    private Consistency() {

    }

    /**
     * A null verdict makes isKnown false, so isConsistent and explain throw IllegalStateException
     * and asBoolean returns null.
     */
    private static final ConsistencyResult NOT_COMPUTED = new ConsistencyResultBase(null);
    /**
     * Shared instance whose verdict is true, so explain never calls computeProof and returns null.
     */
    private static final ConsistencyResult CONSISTENT = new ConsistencyResultBase(true);

    /**
     * Return a result whose consistency is not known and cannot be computed.
     */
    public static ConsistencyResult unknown() {
        return NOT_COMPUTED;
    }

    public static ConsistencyResult consistent() {
        return CONSISTENT;
    }

    /**
     * Return a consistency result for a pellet knowledge base whose explanation is computed lazily.
     */
    public static ConsistencyResult forPellet(final KnowledgeBase theKB) {
        // The consistency check runs as soon as the result is created; only the explanation is
        // deferred.
        boolean isConsistent = theKB.isConsistent();

        return new ConsistencyResultBase(isConsistent) {
            @Override
            protected Proof computeProof() {
                final Iterator<Set<Axiom>> aPelletExplanatations = ExplainerFactory.createExplainer(theKB).explainInconsistency();
                // Only the first explanation is used; if the explainer yields none, an empty axiom
                // set is converted instead.
                Set<Axiom> aPelletExplanatation = Iterators.getNext(aPelletExplanatations, ImmutableSet.<Axiom>of());

                return Proofs.forExpressions(DrasatorExplainer.INCONSISTENCY,
                                             ProofType.VIOLATED,
                                             ReasoningUtils.convertToExpressions(aPelletExplanatation));

            }
        };
    }

    public static ConsistencyResult forProof(final Proof theProof) {
        // Always inconsistent, so the first explain call hands back the supplied proof.
        return new ConsistencyResultBase(false) {
            @Override
            protected Proof computeProof() {
                return theProof;
            }
        };
    }

    private static class ConsistencyResultBase implements ConsistencyResult {
        private final Boolean mResult;
        private Proof mExplanation;

        public ConsistencyResultBase(final Boolean theResult) {
            mResult = theResult;
            if (theResult != null && theResult) {
                mExplanation = null;
            }
        }


        @Override
        public String toString() {
            return String.format("Consistent(%s)", (isKnown() ? isConsistent() : "UNKNOWN"));
        }

        @Override
        public boolean isKnown() {
            return mResult != null;
        }

        @Override
        public boolean isConsistent() {
            Preconditions.checkState(isKnown(), "Consistency result is now known");

            return mResult;
        }

        @Override
        public Proof explain() {
            Preconditions.checkState(isKnown(), "Consistency result is now known");

            // The proof is computed once and cached, and a consistent result skips this and
            // returns null. If computeProof returns null, the cache stays empty and the next call
            // computes the proof again.
            if (mExplanation == null && !mResult) {
                mExplanation = computeProof();
            }

            return mExplanation;
        }

        /**
         * Reached only for an inconsistent result whose subclass does not override this method, in
         * which case it throws.
         */
        protected Proof computeProof() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Boolean asBoolean() {
            return isKnown() ? isConsistent() : null;
        }
    }
}
