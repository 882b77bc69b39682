package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * Key for a cached page; we use an internal tree identifier, as well as the page id, to produce a unique key.
 */
public final class CacheKey implements Comparable<CacheKey>, Copyable<CacheKey> {
	/**
	 * The source id (tree id) which owns us
	 */
	private final int mSourceId;

	/**
	 * The page id for this cache entry
	 */
	private final long mPageId;

	/**
	 * Cached version of the hash code
	 */
	private final int mHashCode;

	CacheKey(final int theSourceId, final long thePageId) {
		mSourceId = theSourceId;
		mPageId = thePageId;

		// Computed once because both fields are final; Objects.hashCode boxes its arguments into a
		// varargs array, so caching avoids that cost on every map lookup.
		mHashCode = Objects.hashCode(mSourceId, mPageId);
	}

	/**
	 * Create a new key from the tree id and the page id
	 */
	public static CacheKey create(final int theTreeid, final long theId) {
		return new CacheKey(theTreeid, theId);
	}

	/**
	 * Returns the page id for this key
	 */
	long getPageId() {
		return mPageId;
	}

	/**
	 * Returns the source id for this key
	 */
	long getSourceId() {
		// The int source id is widened to long.
		return mSourceId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CacheKey aKey = (CacheKey) o;

		return mPageId == aKey.mPageId && mSourceId == aKey.mSourceId;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public String toString() {
		return String.format("CacheKey(%d, %d)", mSourceId, mPageId);
	}

	@Override
	public int compareTo(final CacheKey theO) {
		// Orders by source id first, so all pages of one tree sort together, then by page id
		// within that tree.
		return ComparisonChain.start()
							  .compare(mSourceId, theO.mSourceId)
							  .compare(mPageId, theO.mPageId)
							  .result();
	}

	@Override
	public CacheKey copy() {
		return new CacheKey(mSourceId, mPageId);
	}
}
