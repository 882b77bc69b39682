/*
 * Shows a base binary index and a separate collection of count updates as one mutable index. A
 * count adds the update entry's count to the base count. Iteration merges both sources through a
 * union that joins entries with BinaryCounts.update() and drops null results. Writes, clear and
 * persist act only on the update collection.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A MutableBinaryIndex which aggregates a primary/base index and an ancillary set of writes.
 *
 * </p>
 *
 */
public class AggregateBinaryIndex implements MutableBinaryIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateBinaryIndex.class);

	protected final BinaryIndex mBaseIndex;

	protected final Comparator<BinaryCount> mComparator;

	protected IndexedCollection<BinaryCount> mUpdates;

	protected AggregateBinaryIndex(BinaryIndex theBase, IndexedCollection<BinaryCount> theUpdates) {
		mBaseIndex = theBase;
		mComparator = IndexComparators.Binary.get(theBase.order());
		mUpdates = theUpdates;
	}

	protected AggregateBinaryIndex(AggregateBinaryIndex theOther) {
		mBaseIndex = theOther.mBaseIndex;
		mComparator = theOther.mComparator;
		// The base index object is shared by both instances; only the updates collection is
		// copied.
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
		// Only the updates collection is disposed, and only if it is Disposable; the base index is
		// not disposed here.
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	/**
	 * Get the internal store of updates (an IndexedCollection). This should be used for querying/iterating.
	 * <strong>Writing to set returned directly instead of through the MutableBinaryIndex interface will lead to undefined
	 * behavior</strong>
	 *
	 * @return the IndexedCollection containing the updates to the index.
	 */
	protected IndexedCollection<BinaryCount> updates() {
		return mUpdates;
	}

	@Override
	public Comparator<BinaryCount> comparator() {
		return mComparator;
	}

	@Override
	public boolean contains(BinaryCount theBinaryCount) {
		return count(theBinaryCount) > 0;
	}

	@Override
	public long count(BinaryCount theLookupValue) {
		try {
			BinaryCount aUpdateBinaryCount = updates().get(theLookupValue);

			// Example: base count 3 and an update entry with count 2 give 5; with no update entry
			// the base count is returned unchanged.
			long aBaseCount = mBaseIndex.count(theLookupValue);

			return aUpdateBinaryCount == null ? aBaseCount : aBaseCount + aUpdateBinaryCount.getCount();
		}
		catch (IndexException e) {
			// A failed lookup is logged and falls through to return 0, which contains() reads as
			// absent.
			LOGGER.warn("Problem querying " + theLookupValue, e);
		}

		return 0;
	}

	private SkippingIterator<BinaryCount> aggregate(SkippingIterator<BinaryCount> theBase, SkippingIterator<BinaryCount> theUpdates) {
		// Entries found in both iterators are joined by BinaryCounts.update(), and any null result
		// is filtered out, so callers see only non-null entries.
		return SkippingIterators.filter(SkippingIterators.union(theBase, theUpdates, BinaryCounts.update()), Predicates.notNull());
	}

	@Override
	public SkippingIterator<BinaryCount> iterator() {
		return aggregate(mBaseIndex.iterator(), updates().iterator());
	}

	@Override
	public SkippingIterator<BinaryCount> iterator(BinaryCount theFrom) {
		return aggregate(mBaseIndex.iterator(theFrom), updates().iterator(theFrom));
	}

	@Override
	public SkippingIterator<BinaryCount> iterator(BinaryCount theFrom, BinaryCount theTo) {
		return aggregate(mBaseIndex.iterator(theFrom, theTo), updates().iterator(theFrom, theTo));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long size() {
		return mBaseIndex.size() + updates().size();
	}

	@Override
	public IndexUpdater<BinaryCount> update() {
		// Writes go only to the updates collection and use BinaryCounts.update(), the same
		// function that joins them with the base during iteration.
		return mUpdates.update(BinaryCounts.update());
	}

}
