/*
 * Pairs an IndexOrder with a SortType in an immutable holder; instances come only from the
 * package-private of factory, and the getters return the stored values.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;

public class IndexOrderSelection {
	private final IndexOrder mOrder;
	private final SortType mSortType;

	private IndexOrderSelection(IndexOrder theOrder, SortType theSortType) {
		mOrder = theOrder;
		mSortType = theSortType;
	}

	static IndexOrderSelection of(IndexOrder theOrder, SortType theSortType) {
		return new IndexOrderSelection(theOrder, theSortType);
	}

	public IndexOrder getIndexOrder() {
		return mOrder;
	}

	public SortType getSortType() {
		return mSortType;
	}
}
