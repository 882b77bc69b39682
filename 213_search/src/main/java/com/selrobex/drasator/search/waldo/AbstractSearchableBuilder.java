/*
 * Collects the settings for building a search over one index directory, each setter storing a
 * value and returning the builder for chaining. build turns the suggestion settings into one
 * predicate and hands it, with the directory, hit limit and suggestion, to the subclass's
 * createSearchable. An explicit predicate is used as given; otherwise the hit and score minimums
 * choose one, and setting any of them without a suggestion source is rejected.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.InternalSearchResults;
import com.selrobex.drasator.search.QuerySuggestion;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.selrobex.drasator.search.SearchableBuilder;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Template for a SearchableBuilder implementation. This class handles all the parsing and validation of such things
 * as spelling indices and suggestion predicates, but leaves the task of actually constructing the Searchable
 * to the subclass.
 *
 *
 */
abstract class AbstractSearchableBuilder<T> implements SearchableBuilder<T> {

	private Directory mIndex;

	private QuerySuggestion mSuggestion;

	/**
	 * Passed to the subclass as the top-hits count; 100 unless maxHits sets another value.
	 */
	private int mTopHits = 100;

	private Predicate<InternalSearchResults> mSuggestionPredicate;

	/**
	 * This and the score minimum below start below zero, which build reads as unset; any negative
	 * value set later also counts as unset.
	 */
	private int mMinSuggestionHits = Integer.MIN_VALUE;

	private float mMinSuggestionScore = Float.NEGATIVE_INFINITY;

	AbstractSearchableBuilder(final Directory theIndex) {
		mIndex = theIndex;
	}

	@Override
	public SearchableBuilder<T> spellingIndex(final File theSpellIndexDir) throws IOException {
		return spellingIndex(FSDirectory.open(theSpellIndexDir));
	}

	@Override
	public SearchableBuilder<T> spellingIndex() throws IOException {
		// Uses the main index directory as both the source and the spelling directory.
		return spellingIndex(mIndex);
	}

	@Override
	public SearchableBuilder<T> spellingIndex(final Directory theSpellIndexDir) throws IOException {

		// Replaces any suggestion set before, since spellingIndex and spellingSuggestion both
		// write this field.
		mSuggestion = DefaultQuerySuggestion.createFromOriginalIndex(mIndex, theSpellIndexDir, "rdf", "text");

		return this;
	}

	@Override
	public SearchableBuilder<T> spellingSuggestion(final QuerySuggestion theSuggestion) throws IOException {
		mSuggestion = theSuggestion;
		return this;
	}

	@Override
	public SearchableBuilder<T> maxHits(final int theMaxHits) {
		mTopHits = theMaxHits;
		return this;
	}

	@Override
	public SearchableBuilder<T> minSuggestionHits(final int theMinSuggestionHits) {
		mMinSuggestionHits = theMinSuggestionHits;
		return this;
	}

	@Override
	public SearchableBuilder<T> minSuggestionScore(final float theMinSuggestionScore) {
		mMinSuggestionScore = theMinSuggestionScore;
		return this;
	}

	@Override
	public SearchableBuilder<T> suggestionPredicate(final Predicate<InternalSearchResults> theSuggestionPredicate) {
		mSuggestionPredicate = theSuggestionPredicate;
		return this;
	}

	@Override
	public Searchable build() throws IllegalArgumentException, IOException {
		Predicate<InternalSearchResults> aPredicate = mSuggestionPredicate;
		if (mSuggestion != null) {
			// Example: hits 5 with the score unset gives minHits(5); hits 5 and score 0.5 give
			// minHitsOrScore; both unset give DEFAULT.
			if (aPredicate == null) {
				if (mMinSuggestionHits >= 0) {
					if (mMinSuggestionScore >= 0f) {
						aPredicate = SuggestionPredicates.minHitsOrScore(mMinSuggestionHits, mMinSuggestionScore);
					}
					else {
						aPredicate = SuggestionPredicates.minHits(mMinSuggestionHits);
					}
				}
				else if (mMinSuggestionScore >= 0f) {
					aPredicate = SuggestionPredicates.minScore(mMinSuggestionScore);
				}
				else {
					aPredicate = SuggestionPredicates.DEFAULT;
				}
			}
		}
		else if (mMinSuggestionHits >= 0 || mMinSuggestionScore >= 0f || mSuggestionPredicate != null) {
			throw new IllegalArgumentException("Suggestion predicates cannot be defined without a spelling index");
		}

		// The derived predicate is not stored on the builder, so a later build uses the current
		// minimums.
		return createSearchable(mIndex, mTopHits, mSuggestion, aPredicate);
	}

	protected abstract Searchable createSearchable(Directory theDir, int theTopHits, QuerySuggestion theSuggestion, Predicate<InternalSearchResults> theSuggestionPredicate);

	protected abstract Searchable createSearchable(SearchIndexConnection theConn, int theMinHits);

	protected abstract Searchable createSearchable(SearchIndexConnection theConn, double theMinScore);

	protected abstract Searchable createSearchable(SearchIndexConnection theConn, int theMinHits, double theMinScore);
}
