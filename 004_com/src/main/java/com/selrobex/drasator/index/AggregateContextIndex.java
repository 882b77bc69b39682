/*
 * Presents a read-only context index and a collection of pending context-count updates as one
 * index. Counts are summed on lookup, and iteration merges the sorted streams with the context
 * update function. Changes go only to the update collection. It also answers whether all data lies
 * in a single context, and caches that answer in mContext after the first call.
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

public class AggregateContextIndex implements MutableContextIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateContextIndex.class);

	protected final ContextIndex mBaseIndex;
	protected IndexedCollection<ContextCount> mUpdates;
	
	// -3 means not computed yet, -2 means more than one context
	private long mContext;

	protected AggregateContextIndex(final ContextIndex theBase, IndexedCollection<ContextCount> theUpdates) {
		mBaseIndex = theBase;
		mUpdates = theUpdates;
		// Marks the single-context answer as not yet computed; copies start with this mark too.
		mContext = -3L;
	}

	@Override
	public AggregateContextIndex copy() {
		// A copy shares the base index, takes mUpdates.copy() and does not carry over the cached
		// single-context answer.
		return new AggregateContextIndex(mBaseIndex, mUpdates.copy());
	}

	@Override
	public void dispose() {
		if (mUpdates instanceof Disposable) {
			((Disposable)mUpdates).dispose();
		}
	}

	protected IndexedCollection<ContextCount> updates() {
		return mUpdates;
	}

	@Override
	public IndexedCollection<ContextCount> getBaseCollection() {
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
	public Comparator<ContextCount> comparator() {
		return mBaseIndex.comparator();
	}

	@Override
	public boolean contains(final ContextCount theContext) {
		return count(theContext) > 0;
	}

	@Override
	public long count(final ContextCount theLookupValue) {
		try {
			ContextCount aUpdateContextCount = updates().get(theLookupValue);
			long aBaseCount = mBaseIndex.count(theLookupValue);
			// For example, a base count of 4 with a pending count of 1 gives 5; a failed lookup is
			// logged and yields 0.
			return aUpdateContextCount == null ? aBaseCount : aBaseCount + aUpdateContextCount.getCount(); 
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + theLookupValue, e);
			return 0;
		}
	}
	
	private SkippingIterator<ContextCount> aggregate(final SkippingIterator<ContextCount> theBase,
	                                             final SkippingIterator<ContextCount> theUpdates) {
		// Elements that contextUpdate turns into null are filtered out of the merged stream.
		return SkippingIterators.filter(SkippingIterators.union(theBase, theUpdates, IndexUpdateFunctions.<ContextCount>contextUpdate()), 
		              theElem -> theElem != null);
	}

	@Override
	public SkippingIterator<ContextCount> iterator(final BackendCache theCache) {
		return aggregate(mBaseIndex.iterator(theCache), updates().iterator_2());
	}

	@Override
	public SkippingIterator<ContextCount> iterator(final ContextCount theBegin) {
		return aggregate(mBaseIndex.iterator(theBegin), updates().iterator(theBegin));
	}

	@Override
	public SkippingIterator<ContextCount> iterator(final ContextCount theBegin, final ContextCount theEnd) {
		return aggregate(mBaseIndex.iterator(theBegin, theEnd), updates().iterator(theBegin, theEnd));
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long sum() {
		// Adds the number of pending entries, not the counts they carry: a base sum of 10 with two
		// pending entries gives 12.
		return mBaseIndex.sum() + updates().size();
	}

	@Override
	public IndexUpdater<ContextCount> update(Options theOptions) throws IOException {
		// Puts the context update function into the given options, so writes combine counts the
		// same way iteration does.
		return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION,
		                                                    IndexUpdateFunctions.<ContextCount>contextUpdate()));
	}

	@Override
	public long getSingleContext() {
		// Computed on the first call only; later calls return the cached value.
		if (mContext == -3L) {
			IndexedCollection<ContextCount> aUpdates = updates();
			long aUpdatesSize = aUpdates.size();
			long aBaseSize = mBaseIndex.sum();
			// An empty base with exactly one pending entry takes that entry's context, for example
			// 7 when the single entry holds context 7.
			if (aBaseSize == 0 && aUpdatesSize == 1) {
				mContext = aUpdates.iterator_2().next().getContext();
			}
			else {
				mContext = mBaseIndex.getSingleContext();
				// A base answer of -2 already means several contexts, and it stays the result.
				if (mContext != -2L) {
					// The base's single context survives only when the updates are empty or hold
					// exactly one entry for that same context; any other case gives -2.
					if (!(aUpdatesSize == 0 || (aUpdatesSize == 1 && aUpdates.iterator_2().next().getContext() == mContext))) {
						mContext = -2L;
					}
				}
			}
		}

		return mContext;
	}
}
