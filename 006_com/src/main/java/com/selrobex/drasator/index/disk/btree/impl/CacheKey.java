/*
 * Immutable key that pairs a tree id with a page id. Equality, hashing and ordering all use both
 * fields, ordering by tree id first and then by id. The hash is computed once in the constructor,
 * and copy() returns a new, equal instance.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

public final class CacheKey implements Comparable<CacheKey>, Copyable<CacheKey> {

	private final long mTreeId;
	private final long mId;
	/**
	 * Precomputed once; this is consistent because both fields it hashes are final.
	 */
	private final int mHashCode;

	CacheKey(final long theTreeId, final long theId) {
		mTreeId = theTreeId;
		mId = theId;
		mHashCode = Objects.hashCode(mTreeId, mId);
	}

	/**
	 * Create a new key for looking up a page within a tree
	 */
	public static CacheKey create(final long theTreeid, final long theId) {
		return new CacheKey(theTreeid, theId);
	}

	long getId() {
		return mId;
	}

	long getTreeId() {
		return mTreeId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final CacheKey aKey = (CacheKey) o;

		return mId == aKey.mId &&
				mTreeId == aKey.mTreeId;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public String toString() {
		return String.format("CacheKey(%d, %d)", mTreeId, mId);
	}

	@Override
	public int compareTo(final CacheKey o) {
		// Tree id decides first and id only breaks ties, so (1, 99) sorts before (2, 0).
		return ComparisonChain.start()
									.compare(mTreeId, o.mTreeId)
									.compare(mId, o.mId)
									.result();
	}
	
	@Override
	public CacheKey copy() {
		return new CacheKey(mTreeId, mId);
	}
}
