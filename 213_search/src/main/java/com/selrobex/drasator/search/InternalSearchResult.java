package com.selrobex.drasator.search;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * Provides the result of a search
 *
 */
public final class InternalSearchResult implements Copyable<InternalSearchResult>, Comparable<InternalSearchResult> {

	private final double mScore;

	private final int mIndex;

	private final int mDocId;

	private final long mNamedGraph;

	private final long mId;

	private InternalSearchResult(final long theId, final int theHit, final double theScore, final int theIndex, final long theNamedGraph) {
		mId = theId;
		mDocId = theHit;
		mScore = theScore;
		mIndex = theIndex;
		mNamedGraph = theNamedGraph;
	}


	@Override
	public InternalSearchResult copy() {
		return new InternalSearchResult(mId, mDocId, mScore, mIndex, mNamedGraph);
	}

	/**
	 * The argument order differs from the constructor: the hit (document id) comes before the
	 * value id.
	 */
	public static InternalSearchResult create(final int theHit, final long theId, final double theScore, final int theIndex, final long theNamedGraph) {
		return new InternalSearchResult(theId, theHit, theScore, theIndex, theNamedGraph);
	}

	/**
	 * Return the <b>score</b> (as a {@code double} value) of this result
	 *
	 * @return a {@code double} score
	 */
	public double getScore() {
		return mScore;
	}

	/**
	 * Return the internal dictionary identifier for the context that the statement that matched this search result is in
	 *
	 * @return a long context identifier
	 */
	public long getNamedGraph() {
		return mNamedGraph;
	}

	/**
	 * Return the internal index for this search result
	 *
	 * @return the statement index for this internal search result
	 */
	public int getIndex() {
		return mIndex;
	}
	/**
	 * Return the internal dictionary identifier for the value
	 *
	 * @return a long value identifier
	 */

	public long getId() {
		return mId;
	}

	/**
	 *
	 * @return the index of the document that matched this statement
	 */

	public int getDocumentId() {
		return mDocId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InternalSearchResult that = (InternalSearchResult) o;

		// The score is compared with Double.compare, as in compareTo, so NaN equals NaN and 0.0
		// differs from -0.0. Equals and compareTo agree.
		return mDocId == that.mDocId
			&& mId == that.mId
			&& mIndex == that.mIndex
			&& mNamedGraph == that.mNamedGraph
			&& Double.compare(that.mScore, mScore) == 0;
	}

	@Override
	public int hashCode() {
		// A score of 0.0 hashes as 0. mNamedGraph is left out, so results differing only by graph
		// collide but equal results still hash equally.
		long temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
		int aResult = (int) (temp ^ (temp >>> 32));
		aResult = 31 * aResult + mIndex;
		aResult = 31 * aResult + mDocId;
		aResult = 31 * aResult + (int) (mId ^ (mId >>> 32));
		return aResult;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper("SearchResult")
		              .add("id", mId)
					  .add("doc", mDocId)
		              .add("context", mNamedGraph)
		              .add("score", mScore)
		              .add("index", mIndex)
		              .toString();
	}

	@Override
	public int compareTo(final InternalSearchResult theInternalSearchResult) {
		// A null argument compares as 0 instead of throwing.
		if (theInternalSearchResult == null) {
			return 0;
		}

		// The order is ascending, so sorting puts the lowest score first. Ties are broken by
		// index, value id, graph and document id, the same fields equals uses.
		return ComparisonChain.start()
				  .compare(mScore, theInternalSearchResult.mScore)
		              .compare(mIndex, theInternalSearchResult.mIndex)
		              .compare(mId, theInternalSearchResult.mId)
		              .compare(mNamedGraph, theInternalSearchResult.mNamedGraph)
		              .compare(mDocId, theInternalSearchResult.mDocId)
		              .result();
	}
}
