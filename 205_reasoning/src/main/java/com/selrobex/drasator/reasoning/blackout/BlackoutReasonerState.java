/*
 * Bundles the results of one reasoner computation: reasoning type, knowledge base, clausification,
 * statistics oracle, consistency, non-individuals and told disjoints. Every field is final and set
 * once in the constructor, so BlackoutConnection replaces the whole state when data changes rather
 * than altering it; collections are kept as passed, not copied.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.util.Map;
import java.util.Set;

final class BlackoutReasonerState {

	/**
	 * Reasoning type
	 */
	private final ReasoningType mReasoningType;

	/**
	 * KB
	 */
	private final KnowledgeBase mKB;

	/**
	 * Non indiveduals
	 */
	private final Set<Long> mNonIndividuals;

	/**
	 * Oracle
	 */
	private final DrasatorStatisticsOracle mOracle;

	/**
	 * Consistent?
	 */
	private final ConsistencyResult mConsistencyResult;

	/**
	 * Clausifications
	 */
	private final ClausificationResult mClausificationResult;

	/**
	 * Disjointness
	 */
	private final Map<NamedClass, Set<NamedClass>> mToldDisjoints;

	/**
	 * Ctor
	 *
	 * @param theReasoningType
	 * @param theConsistencyResult
	 * @param theKb
	 * @param theResult
	 * @param theOracle
	 * @param theNonIndividuals
	 * @param theToldDisjoints
	 */
	BlackoutReasonerState(final ReasoningType theReasoningType, final ConsistencyResult theConsistencyResult,
						  final KnowledgeBase theKb, final ClausificationResult theResult,
						  final DrasatorStatisticsOracle theOracle, final Set<Long> theNonIndividuals,
						  final Map<NamedClass, Set<NamedClass>> theToldDisjoints) {
		// Arguments are stored without null checks, so a null argument comes back as null from the
		// matching getter.
		mConsistencyResult = theConsistencyResult;
		mKB = theKb;
		mClausificationResult = theResult;
		mOracle = theOracle;
		mNonIndividuals = theNonIndividuals;
		mReasoningType = theReasoningType;
		mToldDisjoints = theToldDisjoints;
	}

	/**
	 * BlackoutConnection takes the consistency queries from this result when checking consistency
	 * over only some graphs.
	 */
	ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

	KnowledgeBase getKb() {
		return mKB;
	}

	ReasoningType getReasoningType() {
		return mReasoningType;
	}

	Set<Long> getNonIndividuals() {
		return mNonIndividuals;
	}

	Map<NamedClass, Set<NamedClass>> getToldDisjoints() {
		return mToldDisjoints;
	}

	/**
	 * When this result is not known and all graphs are active, BlackoutConnection recomputes the
	 * whole state with a consistency check.
	 */
	ConsistencyResult getConsistency() {
		return mConsistencyResult;
	}

	DrasatorStatisticsOracle getOracle() {
		return mOracle;
	}
}
