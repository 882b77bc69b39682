package com.selrobex.drasator.index;

/**
 * Implementation of a BinaryIndex, which delegates all requests to an internal IndexedCollection.
 *
 */
final class BinaryIndexImpl
		extends AbstractNaryCountIndex<BinaryCount>
		implements MutableBinaryIndex {

	/**
	 * Constructor.
	 * @param theData the internal data that is delegated to.
	 */
	BinaryIndexImpl(final IndexedCollection<BinaryCount> theData, IndexOrder theOrder) {
		// Counts for pairs are combined with the binary update function.
		super(theData, theOrder, IndexUpdateFunctions.binaryUpdate());
	}

	@Override
	public MutableBinaryIndex copy() {
		// The copy keeps the same index order as this index.
		return new BinaryIndexImpl(mData.copy(), mOrder);
	}
}
