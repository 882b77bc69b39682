/*
 * Holds the options for one text search: the query string, paging offset and limit, a minimum
 * score threshold, whether to compute scores and explanations, and an optional set of document IDs
 * that restricts matches. Sentinel constants mark an unset limit, offset or threshold, and the
 * has* methods test against them so callers can tell a real value from the default. isSimple and
 * isSimpleOrScored combine those tests to spot a plain query that asks for nothing beyond, at
 * most, scoring.
 */
package com.selrobex.drasator.search.waldo;

import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.lucene.util.BytesRef;

public class SearchQueryParameters {

	/**
	 * Value that when matches the lower bound for scoring will indicate that no scores should be filtered.
	 */
	public static final double NO_MINIMUM_THRESHOLD = -1D;

	/**
	 * Value that when provided as the limit will indicate that any number of results are allowed
	 */
	public static final int NO_LIMIT = -1;

	/**
	 * Value that when provided as the offset will indicate that no results should be skipped
	 */
	public static final int NO_OFFSET = 0;

	private final String mQuery;

	private final int mOffset;

	private final int mLimit;

	private final double mThreshold;

	private final boolean mComputeScore;

	private final boolean mComputeExplanation;

	private final Collection<BytesRef> mDocIDs;

	public SearchQueryParameters(final String theQuery,
	                             final int theOffset,
	                             final int theLimit,
	                             final double theThreshold,
	                             final boolean theComputeScore,
	                             final boolean theComputeExplanation,
	                             final Collection<BytesRef> theDocIDs) {
		mQuery = theQuery;
		mOffset = theOffset;
		mLimit = theLimit;
		mThreshold = theThreshold;
		mComputeScore = theComputeScore;
		mComputeExplanation = theComputeExplanation;
		mDocIDs = theDocIDs;

		// Fields are assigned before these checks, but a failing check throws
		// IllegalArgumentException, so no instance is returned; offset must be at least zero and
		// limit at least NO_LIMIT, so -2 is rejected while 0 is accepted.
		Preconditions.checkArgument(theOffset >= 0, "Invalid offset %s", theOffset);
		Preconditions.checkArgument(theLimit >= NO_LIMIT, "Invalid limit %s", theLimit);
	}

	public String getQuery() {
		return mQuery;
	}

	public int getOffset() {
		return mOffset;
	}

	public boolean hasOffset() {
		return mOffset > 0;
	}

	public int getLimit() {
		// Maps the NO_LIMIT sentinel to Integer.MAX_VALUE so callers can use the result directly
		// as a count.
		return mLimit == NO_LIMIT ? Integer.MAX_VALUE : mLimit;
	}

	public boolean hasLimit() {
		return mLimit != NO_LIMIT;
	}

	public double getThreshold() {
		return mThreshold;
	}

	public boolean hasThreshold() {
		// Any negative value, including NO_MINIMUM_THRESHOLD, means no threshold; 0.0 counts as a
		// real threshold.
		return mThreshold >= 0D;
	}

	public boolean shouldComputeScore() {
		return mComputeScore;
	}

	public boolean shouldComputeExplanation() {
		return mComputeExplanation;
	}

	public boolean hasDocIdFilters() {
		// A null collection and an empty one both mean no filter.
		return (mDocIDs != null && mDocIDs.size() > 0);
	}

	public Collection<BytesRef> getDocIDs() {
		return mDocIDs;
	}

	public boolean isSimple() {
		// True only when nothing is requested beyond the query itself: no paging, threshold,
		// explanation, ID filter or score.
		return !shouldComputeScore() && isSimpleOrScored();
	}

	public boolean isSimpleOrScored() {
		return !hasLimit() && !hasOffset() && !hasThreshold() && !shouldComputeExplanation() && !hasDocIdFilters();
	}

	public static SearchQueryParameters of(final String theQuery) {
		// With these defaults, both isSimple and isSimpleOrScored return true.
		return new SearchQueryParameters(theQuery, NO_OFFSET, NO_LIMIT, NO_MINIMUM_THRESHOLD, false, false, null);
	}
}
