/*
 * Binary count index that merges entries with the summing update from BinaryCounts; copy()
 * duplicates the data and keeps the order.
 */
package com.selrobex.drasator.index;

final class BinaryIndexImpl extends AbstractNaryCountIndex<BinaryCount> implements MutableBinaryIndex {

	BinaryIndexImpl(final IndexedCollection<BinaryCount> theData, final IndexOrder theOrder) {
		super(theData, theOrder, BinaryCounts.update());
	}

	@Override
	public MutableBinaryIndex copy() {
		return new BinaryIndexImpl(mData.copy(), mOrder);
	}

}
