/*
 * Quad index that keeps its quads in an indexed collection with a fixed order held by the base
 * class. Copying wraps a copy of that collection in a new index with the same order. Updates and
 * parallel iterators are handed straight to the collection.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;

import java.io.IOException;
import java.util.List;

/**
 * A TernaryIndex implementation.
 */
final class TernaryIndexImpl extends AbstractNaryIndex<Quad> implements MutableTernaryIndex {

	/**
	 * Create a new Ternary index.
	 */
	TernaryIndexImpl(IndexedCollection<Quad> theData, IndexOrder theOrder) {
		super(theData, theOrder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MutableTernaryIndex copy() {
		return new TernaryIndexImpl(mData.copy(), mOrder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<Quad> update(final Options theOptions) throws IOException {
		return mData.update(theOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SkippingIterator<Quad>> iterators(final int theExpectedCount, final BackendCache theCache) {
		// The cache argument is not passed on, so the collection alone decides how many iterators
		// come back, possibly fewer than requested.
		return mData.iterators(theExpectedCount);
	}
}
