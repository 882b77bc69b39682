/*
 * Immutable holder that pairs a select query with three flags, set by the caller, telling whether
 * the query contains TBox, ABox or hybrid atoms; each getter returns the stored value unchanged.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;

final class QuerifierResult {
	private final SelectQuery mQuery;
	private final boolean mTBox;
	private final boolean mABox;
	private final boolean mHybrid;

	public QuerifierResult(SelectQuery aQuery, boolean containsTBox, boolean containsABox, boolean containsHybrid) {
		mQuery = aQuery;
		mTBox = containsTBox;
		mABox = containsABox;
		mHybrid = containsHybrid;
	}

	public boolean containsHybridAtoms() {
		return mHybrid;
	}

	public boolean containsABoxAtoms() {
		return mABox;
	}

	public boolean containsTBoxAtoms() {
		return mTBox;
	}

	public SelectQuery getQuery() {
		return mQuery;
	}
}
