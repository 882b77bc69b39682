/*
 * A mutable quad index that passes copy, insert, delete and iterator requests straight to its
 * IndexedCollection.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;

import java.util.List;

final class TernaryIndexImpl extends AbstractNaryIndex<Quad> implements MutableTernaryIndex {
	TernaryIndexImpl(final IndexedCollection<Quad> theData, final IndexOrder theOrder) {
		super(theData, theOrder);
	}

	@Override
	public MutableTernaryIndex copy() {
		// The data is copied and the IndexOrder is shared.
		return new TernaryIndexImpl(mData.copy(), mOrder);
	}

	@Override
	public IndexUpdater<Quad> insert() {
		return mData.insert();
	}

	@Override
	public IndexUpdater<Quad> delete() {
		return mData.delete();
	}

	@Override
	public List<SkippingIterator<Quad>> iterators(final int theCount) {
		return mData.iterators(theCount);
	}
}
