/*
 * Holds the reasoning state for one schema: the TBox knowledge base, its clausification, the
 * empty-predicate checker, consistency result, non-individual ids, vocabulary id-to-IRI mapping,
 * and schema graphs. A Blackout engine is created from the clausification and checker in the
 * constructor. ABox knowledge bases are built lazily and cached per set of graph ids. Each
 * instance gets a random UUID.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public final class BlackoutReasonerState {

	private final UUID mID;
	private final KnowledgeBase mKB;
	private final LongSet mNonIndividuals;
	private final EmptyTermChecker mEmptyPredicateChecker;
	private final ConsistencyResult mConsistencyResult;
	private final ClausificationResult mClausificationResult;
	/**
	 * The cache is keyed by the set of graph ids, so graph order and repeats do not matter; for
	 * example, the argument lists (2,1,2) and (1,2) share one entry.
	 */
	private final Map<ImmutableSet<Long>, KnowledgeBase> mABoxes;
	private final BiMap<Long, IRI> mVocabularyMappings;
	private final Collection<IRI> mSchemaGraphs;
	private Blackout mBlackout;

	BlackoutReasonerState(final ConsistencyResult theConsistencyResult, final KnowledgeBase theTBox, final KnowledgeBase theABox,
						  final ClausificationResult theResult, final EmptyTermChecker theEmptyPredicateChecker,
						  final LongSet theNonIndividuals, final BiMap<Long, IRI> theVocabularyMappings, final Collection<IRI> theSchemaGraphs) {
		mID = UUID.randomUUID();
		mConsistencyResult = theConsistencyResult;
		mKB = theTBox;
		mClausificationResult = theResult;
		mEmptyPredicateChecker = theEmptyPredicateChecker;
		mNonIndividuals = theNonIndividuals;
		mVocabularyMappings = theVocabularyMappings;
		mABoxes = Maps.newHashMap();
		if (theABox != null) {
			// A supplied ABox is cached under the single-id set {0}, so a later getABox(reader, 0)
			// returns it without extraction.
			mABoxes.put(ImmutableSet.of(0L), theABox);
		}
		mSchemaGraphs = theSchemaGraphs;
		mBlackout = new Blackout(mClausificationResult, mEmptyPredicateChecker);
	}


	public BiMap<Long, IRI> getVocabularyMappings() {
		return mVocabularyMappings;
	}

	ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

	KnowledgeBase getKb() {
		return mKB;
	}

	/**
	 * On a cache miss the ABox is extracted from the index. It then takes a copy of the TBox
	 * options with rule reasoning switched on, and is stored for later calls.
	 */
	KnowledgeBase getABox(final IndexReader theReader, long... theGraphs) throws IndexException {
		ImmutableSet<Long> aDataset = ImmutableSet.copyOf(Longs.asList(theGraphs));
		KnowledgeBase aABox = mABoxes.get(aDataset);
		if (aABox == null) {
			aABox = BlackoutReasonerUtils.extractABox(theReader, mKB, theGraphs);
			aABox.getOptions().setAll(mKB.getOptions());
			aABox.getOptions().set(PelletReasoningOptions.RULE_REASONING, true);
			mABoxes.put(aDataset, aABox);
		}
		return aABox;
	}


	LongSet getNonIndividuals() {
		return mNonIndividuals;
	}

	ConsistencyResult getConsistency() {
		return mConsistencyResult;
	}

	EmptyTermChecker getEmptyPredicateChecker() {
		return mEmptyPredicateChecker;
	}


	Collection<IRI> getSchemaGraphs() {
		return mSchemaGraphs;
	}

	UUID getID() {
		return mID;
	}

	Blackout getBlackout() {
		return mBlackout;
	}
}
