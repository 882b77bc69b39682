package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A MutableContextIndex which aggregates a primary/base index and an ancillary set of writes.
 *
 * </p>
 *
 */
public class AggregateContextIndex implements MutableContextIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregateContextIndex.class);

	protected final ContextIndex mBaseIndex;

	protected IndexedCollection<ContextCount> mUpdates;

	// -3: not computed yet, -2: there is no single context
	private long mContext;

	protected AggregateContextIndex(ContextIndex theBase, IndexedCollection<ContextCount> theUpdates) {
		mBaseIndex = theBase;
		mUpdates = theUpdates;
		// This starts uncomputed, and copy() builds a fresh instance, so a copy works out its
		// single context again.
		mContext = -3;
	}

	@Override
	public AggregateContextIndex copy() {
		return new AggregateContextIndex(mBaseIndex, mUpdates.copy());
	}

	@Override
	public void dispose() {
		// Only the updates are disposed, and the base index is left as is.
		if (mUpdates instanceof Disposable) {
			((Disposable) mUpdates).dispose();
		}
	}

	/**
	 * Get the internal store of updates (an IndexedCollection). This should be used for querying/iterating.
	 * <strong>Writing to set returned directly instead of through the MutableContextIndex interface will lead to undefined
	 * behavior</strong>
	 *
	 * @return the IndexedCollection containing the updates to the index.
	 */
	protected IndexedCollection<ContextCount> updates() {
		return mUpdates;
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
	public boolean contains(ContextCount theContext) {
		return count(theContext) > 0;
	}

	@Override
	public long count(ContextCount theLookupValue) {
		try {
			// The result is the base count plus the update entry's count, e.g. base 3 and update 2
			// give 5. With no update entry it is the base count alone. A query failure is logged
			// and reads as 0, which also makes contains() false.
			ContextCount aUpdateContextCount = updates().get(theLookupValue);
			long aBaseCount = mBaseIndex.count(theLookupValue);

			return aUpdateContextCount == null ? aBaseCount : aBaseCount + aUpdateContextCount.getCount();
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + theLookupValue, e);
		}

		return 0;
	}

	private SkippingIterator<ContextCount> aggregate(SkippingIterator<ContextCount> theBase, SkippingIterator<ContextCount> theUpdates) {
		// Elements present in both streams are merged with ContextCounts.update(). A null result
		// from that merge is dropped, so iteration never yields null.
		return SkippingIterators.filter(SkippingIterators.union(theBase, theUpdates, ContextCounts.update()), Predicates.notNull());
	}

	@Override
	public SkippingIterator<ContextCount> iterator() {
		return aggregate(mBaseIndex.iterator(), updates().iterator());
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin) {
		return aggregate(mBaseIndex.iterator(theBegin), updates().iterator(theBegin));
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, ContextCount theEnd) {
		return aggregate(mBaseIndex.iterator(theBegin, theEnd), updates().iterator(theBegin, theEnd));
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
	public IndexUpdater<ContextCount> update() {
		// Writes only ever go to the updates, and clear() and persist() likewise touch only the
		// updates.
		return mUpdates.update(ContextCounts.update());
	}

	@Override
	public long getSingleContext() {
		// The value is worked out on the first call and reused afterwards. If the base is empty
		// and the updates hold exactly one entry, that entry's context is the answer. Otherwise
		// the base's single context survives only when the updates hold exactly one entry with
		// that same context, so empty updates or several entries give -2. Example: base single
		// context 7 with one update for 7 gives 7, while an update for 9, or two updates, gives
		// -2.
		if (mContext == -3) {
			IndexedCollection<ContextCount> aUpdates = updates();
			long aUpdatesSize = aUpdates.size();
			long aBaseSize = mBaseIndex.size();
			if (aBaseSize == 0 && aUpdatesSize == 1) {
				mContext = aUpdates.iterator().next().getContext();
			}
			else {
				mContext = mBaseIndex.getSingleContext();

				//at this point we cannot have direct access to a single node and we
				//won't be able to either if there are multiple values in the updates
				if (mContext != -2) {
					//if aUpdatesSize != 1 or
					if (aUpdatesSize != 1 ||
					    //aUpdatesSize == 1 and the single value in updates is different
					    //from the single value in base
					    aUpdates.iterator().next().getContext() != mContext) {
						mContext = -2;
					}
				}
			}
		}

		return mContext;
	}
}
