/*
 * A mutable unary count index that passes UnaryCounts.unaryAdd, which sums counts, to its base as
 * the update function; copy() duplicates the data and keeps the order.
 */
package com.selrobex.drasator.index;

final class UnaryIndexImpl extends AbstractNaryCountIndex<UnaryCount> implements MutableUnaryIndex {

	public UnaryIndexImpl(final IndexedCollection<UnaryCount> theData, final IndexOrder theOrder) {
		super(theData, theOrder, UnaryCounts.unaryAdd());
	}

	@Override
	public MutableUnaryIndex copy() {
		return new UnaryIndexImpl(mData.copy(), mOrder);
	}
}
