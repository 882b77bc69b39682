package com.selrobex.drasator.api.search;

import com.selrobex.common.base.Copyable;
import com.drasator.stark.Resource;

/**
 * <p>Models a single result to a {@link com.selrobex.drasator.api.search.Searcher}.</p>
 */
public final class SearchResult implements Copyable<SearchResult> {

	/**
	 * Score of the matching of the result to the search string.
	 */
	private final double mScore;
	/**
	 * Index of this result into the result set for the query
	 */
	private final int mIndex;
	/**
	 * Resource which was matched by the query.
	 */
	private final Resource mHit;

	/**
	 * Immutable; instances come only from create() or copy().
	 */
	private SearchResult(final Resource theHit, final double theScore, final int theIndex) {
		mHit = theHit;
		mScore = theScore;
		mIndex = theIndex;
	}

	/**
	 * Create a search result
	 * @param theHit the resource hit
	 * @param theScore the score for the result
	 * @param theIndex the index of the result
	 * @return the search result
	 */
	public static SearchResult create(final Resource theHit, final double theScore, final int theIndex) {
		return new SearchResult(theHit, theScore, theIndex);
	}

	@Override
	public SearchResult copy() {
		// Returns a new wrapper around the same hit reference; the resource itself is not
		// duplicated.
		return new SearchResult(mHit, mScore, mIndex);
	}

	/**
	 * Return the score of the result
	 * @return the score of this result for the search
	 */
	public double getScore() {
		return mScore;
	}

	/**
	 * Return the index of the result
	 * @return the index of this result in the result set for the query
	 */
	public int getIndex() {
		return mIndex;
	}

	/**
	 * Return the resource for the search hit
	 * @return the resource this result matched
	 */
	public Resource getHit() {
		return mHit;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final SearchResult that = (SearchResult) o;

		if (mIndex != that.mIndex) return false;
		// Double.compare makes NaN equal NaN and makes 0.0 differ from -0.0.
		if (Double.compare(that.mScore, mScore) != 0) return false;
		if (mHit != null ? !mHit.equals(that.mHit) : that.mHit != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// -0.0 != +0.0 is false, so both zeros hash to 0. That agrees with equals, because unequal
		// objects may share a hash.
		temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
		// Folds the 64-bit pattern into 32 bits by XORing its upper half into its lower half.
		result = (int) (temp ^ (temp >>> 32));
		result = 31 * result + mIndex;
		result = 31 * result + (mHit != null ? mHit.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Leaves out the index, so results with equal score and hit print the same.
		return getScore() + " " + getHit();
	}
}
