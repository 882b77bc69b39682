package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.util.Map;

import org.openrdf.model.IRI;

/**
 * Object that maintains the state of the reasoner, and does some limited lazy book keeping regarding TBox and ABox
 * extraction and computation.
 */
public final class BlackoutReasonerState {

    /**
     * The TBox knowledge base, used as the basis for extracting ABoxes
     */
	private final KnowledgeBase mKB;

    /**
     * Set of individual ids that in fact are not individuals.
     */
    private final LongSet mNonIndividuals;

    /**
     * Cache of ABoxes that have been extracted from the database for the given graphs.
     */
    private final Map<ImmutableSet<Long>, KnowledgeBase> mABoxes;

    /**
     * The result of the clausification of the entire dataset
     */
    private final ClausificationResult mClausificationResult;

    /**
     * Utility for determining if a given predicate term is defined anywhere in the reasoning set.
     */
    private final DrasatorEmptyPredicateChecker mEmptyPredicateChecker;

    /**
     * The mapping of long ids to IRIs
     */
    private final BiMap<Long, IRI> mVocabularyMappings;

	private final ConsistencyResult mConsistencyResult;

    BlackoutReasonerState(final ConsistencyResult theConsistencyResult,
                          final KnowledgeBase theKb,
                          final ClausificationResult theResult,
                          final DrasatorEmptyPredicateChecker theEmptyPredicateChecker,
                          final LongSet theNonIndividuals,
                          final BiMap<Long, IRI> theVocabularyMappings) {
		// With no ABox supplied, the cache starts empty and every dataset is extracted on first
		// request.
		this(theConsistencyResult, theKb, null, theResult, theEmptyPredicateChecker, theNonIndividuals, theVocabularyMappings);
	}

    BlackoutReasonerState(final ConsistencyResult theConsistencyResult,
                          final KnowledgeBase theTBox,
                          final KnowledgeBase theABox,
                          final ClausificationResult theResult,
                          final DrasatorEmptyPredicateChecker theEmptyPredicateChecker,
                          final LongSet theNonIndividuals,
                          final BiMap<Long, IRI> theVocabularyMappings) {

		mConsistencyResult = theConsistencyResult;
		mKB = theTBox;
        mClausificationResult = theResult;
        mEmptyPredicateChecker = theEmptyPredicateChecker;
        mNonIndividuals = theNonIndividuals;
        mVocabularyMappings = theVocabularyMappings;
		// This map is the only mutable part of the state; every other field is fixed at
		// construction.
		mABoxes = Maps.newHashMap();

		if (theABox != null) {
			// A supplied ABox is cached under the dataset containing only graph 0. A later getABox
			// for graph 0 alone returns it without extraction.
			mABoxes.put(ImmutableSet.of(0L), theABox);
		}
	}

    /**
     * Returns the mapping of long ids to IRIs
     * @return the vocabulary mappings
     */
    public BiMap<Long, IRI> getVocabularyMappings() {
        return mVocabularyMappings;
    }

    /**
     * The full clausification for the database
     * @return result
     */
    ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

    /**
     * The TBox knowledge base
     * @return kb
     */
    KnowledgeBase getKb() {
        return mKB;
    }

    /**
     * Returns the ABox for the given graphs from the database
     *
     * @return the ABox
     * @throws IndexException
     */
    KnowledgeBase getABox(IndexReader theReader, long... theGraphs) throws IndexException {
        // The graph ids form an unordered set key, so order and duplicates do not matter. For
        // example, (3, 5) and (5, 3, 5) share one cache entry, and no ids at all gives the
        // empty-set key.
        ImmutableSet<Long> aDataset = ImmutableSet.copyOf(Longs.asList(theGraphs));
        KnowledgeBase aABox = mABoxes.get(aDataset);

        // ABoxes are extracted lazily on the first request for a dataset. Nothing ever removes an
        // entry, so each one lives as long as this state.
        if (aABox == null) {
            // Extraction is based on the TBox held in mKB.
            aABox = BlackoutReasonerUtils.extractABox(theReader, mKB, theGraphs);
            mABoxes.put(aDataset, aABox);
        }

        return aABox;
    }

    /**
     * Returns the set of nodes which are not individuals
     *
     * @return the set of non individuals
     */
    LongSet getNonIndividuals() {
        return mNonIndividuals;
    }

    /**
     * Returns the result of running the consistency check on the database
     * @return the consistency result
     */
    ConsistencyResult getConsistency() {
        return mConsistencyResult;
    }

    /**
     * Returns the checker for determining if a predicate is defined
     * @return the checker
     */
    DrasatorEmptyPredicateChecker getEmptyPredicateChecker() {
        return mEmptyPredicateChecker;
    }
}
