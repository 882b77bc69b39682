package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.InternalSearchResults;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * <p>Provides access to built-in {@link Predicate} implementations for common suggestion logic that can be used with
 * {@link com.selrobex.drasator.search.Searchable} implementations.</p>
 */
final class SuggestionPredicates {

    /**
     * Private constructor
     */
    private SuggestionPredicates(){}

    /**
     * Suggest when fewer than 5 results came back.
     */
    public static final Predicate<InternalSearchResults> DEFAULT_MIN_HITS = minHits(5);

    /**
     * Suggest when the first result scores below 0.25.
     */
    public static final Predicate<InternalSearchResults> DEFAULT_MIN_SCORE = minScore(0.25f);

    /**
     * The default logic to use for suggestions, {@link SuggestionPredicates#DEFAULT_MIN_HITS minHits(5)} or
     * {@link SuggestionPredicates#DEFAULT_MIN_SCORE minScore(0.25)}
     */
    public static final Predicate<InternalSearchResults> DEFAULT = Predicates.or(DEFAULT_MIN_HITS, DEFAULT_MIN_SCORE);

    /**
     * Fixed predicates to turn suggestions off or force them on.
     */
    public static final Predicate<InternalSearchResults> NEVER = Predicates.alwaysFalse();

    public static final Predicate<InternalSearchResults> ALWAYS = Predicates.alwaysTrue();

    /**
     * Provides a {@link Predicate} which suggests a modification if the total searchHits are less than the provided
     * {@code most hits}
     * @param theMostHits the most searchHits to avoid suggesting modifications if the search total search hits are exceeded
     * @return a {@link Predicate} implementation which implements the {@code most hits} logic
     */
    public static final <T> Predicate<InternalSearchResults> minHits(final int theMostHits) {
        return new Predicate<InternalSearchResults>() {
            @Override
            public boolean apply(final InternalSearchResults theResults) {
                // Strictly less than: with 5, four results suggest and exactly five do not.
                return theResults.size() < theMostHits;
            }
        };
    }

    /**
     * Provides a {@link Predicate} which suggests a modification if there are no results or the first hit has a score
     * less than the provided {@code lowest score}
     * @param theLowestScore the lowest score to trigger a suggestion
     * @return a {@link Predicate} implementation which implements the {@code lowest score} logic
     */
    public static Predicate<InternalSearchResults> minScore(final float theLowestScore) {
        return new Predicate<InternalSearchResults>() {
            @Override
            public boolean apply(final InternalSearchResults theResults) {
                // Empty results always suggest. Otherwise only the first result's score is
                // compared, so later results never affect the outcome.
                return theResults.isEmpty()
                       ? true
                       : theResults.iterator().next().getScore() < theLowestScore;
            }
        };
    }

    /**
     * Provides a {@link Predicate} which implements multiple suggestions. It will suggest a modification if either the
     * {@code most hits} or {@code lowest score} conditions are triggered.
     * @param theMostHits the most searchHits to avoid suggesting modifications if the search total search hits are exceeded
     * @param theLowestScore the lowest score to trigger a suggestion
     * @return a {@link Predicate} implementation which implements the multiple suggestion logic
     */
    public static Predicate<InternalSearchResults> minHitsOrScore(final int theMostHits, final float theLowestScore) {
        return Predicates.or(minHits(theMostHits), minScore(theLowestScore));
    }
}
