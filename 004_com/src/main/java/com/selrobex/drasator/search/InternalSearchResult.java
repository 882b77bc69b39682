/*
 * Pairs a numeric id with a match score and gives the pair value equality and a natural order by
 * score, then by id.
 */
package com.selrobex.drasator.search;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

/**
 * An internal search result
 */
public final class InternalSearchResult implements Comparable<InternalSearchResult> {

	private final double mScore;
	private final long mId;

	public InternalSearchResult(final long theId, final double theScore) {
		mId = theId;
		mScore = theScore;
	}

	/**
	 * Returns the score for the match
	 */
	public double getScore() {
		return mScore;
	}

	/**
	 * Returns the ID for the given match
	 */
	public long getId() {
		return mId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InternalSearchResult that = (InternalSearchResult) o;

		return mId == that.mId
				&& Double.compare(that.mScore, mScore) == 0;
	}

	@Override
	public int hashCode() {
		long temp;
		// Both +0.0 and -0.0 compare == to +0.0, so either one hashes from 0. With id 5 the result
		// is 31*0+5 = 5. Equality still tells the two zeros apart through Double.compare, which is
		// allowed for objects that are not equal.
		temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
		int aResult = (int) (temp ^ (temp >>> 32));
		aResult = 31 * aResult + (int) (mId ^ (mId >>> 32));
		return aResult;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper("SearchResult")
			.add("id", mId)
			.add("score", mScore)
			.toString();
	}

	@Override
	public int compareTo(final InternalSearchResult theInternalSearchResult) {
		// The order is ascending: the lower score comes first, and ties go to the smaller id. So
		// (id 1, 0.5) sorts before (id 2, 0.5).
		return ComparisonChain.start()
			.compare(mScore, theInternalSearchResult.mScore)
			.compare(mId, theInternalSearchResult.mId)
			.result();
	}
}
