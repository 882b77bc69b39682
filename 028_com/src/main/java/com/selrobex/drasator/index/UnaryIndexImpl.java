/*
 * Unary count index over an indexed collection and order, built with the unary update function;
 * copying rebuilds it the same way over copied data.
 */
package com.selrobex.drasator.index;

/**
 * A UnaryIndex implementation.
 */
final class UnaryIndexImpl extends AbstractNaryCountIndex<UnaryCount> implements MutableUnaryIndex {
	/**
	 * Create a new Unary index
	 */
	public UnaryIndexImpl(IndexedCollection<UnaryCount> theIndex, IndexOrder theOrder) {
		super(theIndex, theOrder, IndexUpdateFunctions.unaryUpdate());
	}

	@Override
	public MutableUnaryIndex copy() {
		return new UnaryIndexImpl(mData.copy(), mOrder);
	}
}
