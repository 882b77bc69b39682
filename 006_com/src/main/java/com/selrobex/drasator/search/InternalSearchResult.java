/*
 * Immutable value for a single search hit, holding its score, index number, document id,
 * named-graph id and id. Equality compares all five fields, and ordering is ascending by score,
 * then by index, id, named graph and document id.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * <p>Represents a light weight search result.</p>
 *
 */
public final class InternalSearchResult implements Copyable<InternalSearchResult>, Comparable<InternalSearchResult> {
	private final double mScore;
	private final int mIndex;
	/**
	 * Filled from the theHit argument of create.
	 */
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

	/**
	 * The argument order differs from the constructor (hit first, then id); the call below maps
	 * each argument to its matching field.
	 */
	public static InternalSearchResult create(int theHit, 
	                                  long theId,
	                                  double theScore,
	                                  int theIndex,
	                                  long theNamedGraph) {
		return new InternalSearchResult(theId, theHit, theScore, theIndex, theNamedGraph);
	}

	@Override
	public InternalSearchResult copy() {
		return new InternalSearchResult(mId, mDocId, mScore, mIndex, mNamedGraph);
	}

	public double getScore() {
		return mScore;
	}

	public long getNamedGraph() {
		return mNamedGraph;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getId() {
		return mId;
	}

	public int getDocumentId() {
		return mDocId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final InternalSearchResult that = (InternalSearchResult) o;

		return mDocId == that.mDocId && mId == that.mId && mIndex == that.mIndex && mNamedGraph == that.mNamedGraph && Double.compare(that.mScore, mScore) == 0;

	}

	@Override
	public int hashCode() {
		// Both +0.0 and -0.0 compare equal to +0.0 here, so they hash to 0. equals still tells
		// them apart through Double.compare, which is allowed because unequal values may share a
		// hash.
		long temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
		int aResult = (int) (temp ^ (temp >>> 32));
		aResult = 31 * aResult + mIndex;
		aResult = 31 * aResult + mDocId;
		// The named graph is left out of the hash; results that are equal still get equal hashes.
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
		// Lower scores sort first; for example, 0.5 comes before 0.9, so a best-first list needs
		// the reverse order. Ties on score fall through to index, then id.
		return ComparisonChain.start()
		                      .compare(mScore, theInternalSearchResult.mScore)
		                      .compare(mIndex, theInternalSearchResult.mIndex)
		                      .compare(mId, theInternalSearchResult.mId)
		                      .compare(mNamedGraph, theInternalSearchResult.mNamedGraph)
		                      .compare(mDocId, theInternalSearchResult.mDocId)
		                      .result();
	}
}
