/*
 * Presents a read-only unary index and a collection of pending unary-count updates as one index.
 * Counts are the base count plus any pending count, and iteration merges both sorted streams
 * through the unary update function, dropping elements it turns into null. Clear, persist, dispose
 * and new writes touch only the pending collection.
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

public class AggregateUnaryIndex implements MutableUnaryIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateUnaryIndex.class);

	protected final UnaryIndex mBaseIndex;
	protected IndexedCollection<UnaryCount> mUpdates;

	protected AggregateUnaryIndex(final UnaryIndex theBase, IndexedCollection<UnaryCount> theUpdates) {
		mBaseIndex = theBase;
		mUpdates = theUpdates;
	}

	@Override
	public AggregateUnaryIndex copy() {
		// The copy shares the base index and takes mUpdates.copy() for its pending counts.
		return new AggregateUnaryIndex(mBaseIndex, mUpdates.copy());
	}

	@Override
	public void dispose() {
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	protected IndexedCollection<UnaryCount> updates() {
		return mUpdates;
	}

	@Override
	public IndexedCollection<UnaryCount> getBaseCollection() {
		return mBaseIndex.getBaseCollection();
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
	public Comparator<UnaryCount> comparator() {
		return mBaseIndex.comparator();
	}

	@Override
	public boolean contains(UnaryCount theElement) {
		// An element is absent when its merged count is 0 or less, which includes a failed lookup.
		return count(theElement) > 0;
	}

	@Override
	public long count(final UnaryCount theLookupValue) {
		try {
			UnaryCount aUpdateTriple = updates().get(theLookupValue);
			long aBaseCount = mBaseIndex.count(theLookupValue);
			// A base count of 2 plus a pending count of 3 gives 5; with no pending entry the base
			// count is returned unchanged.
			return (aUpdateTriple == null) ? aBaseCount : aBaseCount + aUpdateTriple.getCount();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + theLookupValue, e);
			// Query errors are logged and reported as a count of 0 instead of being thrown.
			return 0;
		}
	}

	private SkippingIterator<UnaryCount> aggregate(final SkippingIterator<UnaryCount> theBase,
	                                               final SkippingIterator<UnaryCount> theUpdates) {
		return SkippingIterators.filter(SkippingIterators.union(theBase, theUpdates, IndexUpdateFunctions.<UnaryCount> unaryUpdate()),
		              theElem -> theElem != null);
	}

	@Override
	public SkippingIterator<UnaryCount> iterator(BackendCache theCache) {
		return aggregate(mBaseIndex.iterator(theCache), updates().iterator_2());
	}

	@Override
	public SkippingIterator<UnaryCount> iterator(final UnaryCount theBegin, BackendCache theCache) {
		// The same start element bounds both streams, so the merge covers one range.
		return aggregate(mBaseIndex.iterator(theBegin, theCache), updates().iterator(theBegin));
	}

	@Override
	public SkippingIterator<UnaryCount> iterator(final UnaryCount theBegin, final UnaryCount theEnd, BackendCache theCache) {
		return aggregate(mBaseIndex.iterator(theBegin, theEnd, theCache), updates().iterator(theBegin, theEnd));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public IndexUpdater<UnaryCount> update(Options theOptions) throws IOException {
		// The unary update function is placed into the caller's options, so the updater combines
		// counts the same way iteration does.
		return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION,
		                                                    IndexUpdateFunctions.<UnaryCount>unaryUpdate()));
	}
}
