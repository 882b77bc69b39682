/*
 * Presents a read-only binary index and a separate collection of pending count updates as one
 * index. Lookups add the pending count to the base count, and iteration merges both sorted streams
 * with the binary update function. Writes, clear and persist touch only the update collection,
 * never the base.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateBinaryIndex implements MutableBinaryIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateBinaryIndex.class);

	protected final BinaryIndex mBaseIndex;
	protected final Comparator<BinaryCount> mComparator;
	protected IndexedCollection<BinaryCount> mUpdates;
	
	protected AggregateBinaryIndex(final BinaryIndex theBase, final IndexedCollection<BinaryCount> theUpdates) {
		mBaseIndex = theBase;
		mComparator = IndexComparators.Binary.get(theBase.order());
		
		mUpdates = theUpdates;
	}

	protected AggregateBinaryIndex(final AggregateBinaryIndex theOther) {
		mBaseIndex = theOther.mBaseIndex;
		mComparator = theOther.mComparator;
		// The base index is shared, while the updates come from mUpdates.copy().
		mUpdates = theOther.mUpdates.copy();
	}

	@Override
	public AggregateBinaryIndex copy() {
		return new AggregateBinaryIndex(this);
	}

	@Override
	public void clear() throws IndexException {
		mUpdates.clear();
	}

	@Override
	public void persist() throws IndexException {
		mUpdates.persist();
	}
	
	@Override
	public void dispose() {
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	@Override
	public IndexedCollection<BinaryCount> getBaseCollection() {
		return mBaseIndex.getBaseCollection();
	}

	protected IndexedCollection<BinaryCount> updates() {
		return mUpdates;
	}

	@Override
	public Comparator<BinaryCount> comparator() {
		return mComparator;
	}

	@Override
	public boolean contains(final BinaryCount theBinaryCount) {
		// Goes through count, so an element whose merged count is zero or below, or whose lookup
		// failed, is reported absent.
		return count(theBinaryCount) > 0;
	}

	@Override
	public long count(final BinaryCount theLookupValue) {
		try {
			BinaryCount aUpdateBinaryCount = updates().get(theLookupValue);
			long aBaseCount = mBaseIndex.count(theLookupValue);
			// With a base count of 3 and a pending entry whose count is 2, the result is 5; with
			// no pending entry it is just 3.
			return (aUpdateBinaryCount == null) ? aBaseCount : aBaseCount + aUpdateBinaryCount.getCount();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + theLookupValue, e);
			// A failed lookup is logged and treated as a count of 0.
			return 0;
		}
	}

	private SkippingIterator<BinaryCount> aggregate(final SkippingIterator<BinaryCount> theBase,
	                                             final SkippingIterator<BinaryCount> theUpdates) {
		// union combines elements found on both sides through binaryUpdate; the filter then drops
		// any null this yields, so such elements do not appear in iteration.
		return SkippingIterators.filter(SkippingIterators.union(theBase,
		                           theUpdates,
		                           IndexUpdateFunctions.<BinaryCount> binaryUpdate()),
		                     theElem -> theElem != null);
	}

	@Override
	public SkippingIterator<BinaryCount> iterator(BackendCache theCache) {
		return aggregate(mBaseIndex.iterator(theCache), updates().iterator_2());
	}

	@Override
	public SkippingIterator<BinaryCount> iterator(final BinaryCount theFrom, BackendCache theCache) {
		// Both sides start from the same element, so the two merged streams cover the same range.
		return aggregate(mBaseIndex.iterator(theFrom, theCache), updates().iterator(theFrom));
	}

	@Override
	public SkippingIterator<BinaryCount> iterator(final BinaryCount theFrom, final BinaryCount theTo, BackendCache theCache) {
		return aggregate(mBaseIndex.iterator(theFrom, theTo, theCache), updates().iterator(theFrom, theTo));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public IndexUpdater<BinaryCount> update(Options theOptions) throws IOException {
		// The binary update function is put into the caller's options before the updater is made,
		// so writes combine counts with the same function that iteration uses.
		return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION, IndexUpdateFunctions.<BinaryCount>binaryUpdate()));
	}
}
