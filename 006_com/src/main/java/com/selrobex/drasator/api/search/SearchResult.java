package com.selrobex.drasator.api.search;

import com.selrobex.common.base.Copyable;

import org.openrdf.model.Resource;

/**
 * <p>Represents a single search hit</p>
 */
public final class SearchResult implements Copyable<SearchResult> {

	/**
	 * Score for the hit
	 */
	private final double mScore;
	
	/**
	 * The index node for the hit.
	 */
	private final int mIndex;
	
	/**
	 * The RDF node as a resource that this hit corresponds to
	 */
	private final Resource mHit;
	
	/**
	 * Private constructor
	 */
	private SearchResult(Resource theHit, double theScore, int theIndex) {
		mHit = theHit;
		mScore = theScore;
		mIndex = theIndex;
	}

	public static SearchResult create(Resource theHit, double theScore, int theIndex) {
		return new SearchResult(theHit, theScore, theIndex);
	}

	@Override
	public SearchResult copy() {
		// Shares the same Resource instance with the original.
		return new SearchResult(mHit, mScore, mIndex);
	}

	/**
	 * <p>A score which represents how good this hit was with respect to the query used</p> 
	 * 
	 * @return the score for this hit
	 */
	public double getScore() {
		return mScore;
	}

	/**
	 * <p>Returns the logical index this search hit was resolved from.  The index is meaningless outside the context of
	 * the results of which this hit is a member.</p>
	 * 
	 * @return the index the hit was found at
	 */
	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * <p>The resource which was returned</p>
	 * 
	 * @return the hit resource
	 */
	public Resource getHit() {
		return mHit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SearchResult that = (SearchResult) o;

		if (mIndex != that.mIndex) {
			return false;
		}
		// Double.compare treats NaN as equal to NaN and +0.0 as different from -0.0, unlike ==.
		if (Double.compare(that.mScore, mScore) != 0) {
			return false;
		}
		if (mHit != null ? !mHit.equals(that.mHit) : that.mHit != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		long temp;
		int result;
		// Both +0.0 and -0.0 hash to 0 here, while equals tells them apart through Double.compare.
		// Equal results still get equal hashes.
		temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
		// Folds the 64-bit pattern into 32 bits. For example, 1.0 has bits 0x3FF0000000000000,
		// which gives 0x3FF00000.
		result = (int) (temp ^ (temp >>> 32));
		result = 31 * result + mIndex;
		result = 31 * result + (mHit != null ? mHit.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return getScore() + " " + getHit();
	}
}
