/*
 * Presents a read-only ternary index of quads together with two pending collections, additions and
 * removals, as one index. Membership and iteration give the base minus the removals, plus the
 * additions, with all streams in the base's order. Clear, persist and dispose act only on the two
 * pending collections. Update hands writes to an AggregateTernaryIndexUpdater that holds updaters
 * for both collections. iterators splits the merged view into partitions that follow the base's
 * own partitioning.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AggregateTernaryIndex implements MutableTernaryIndex {

	protected final TernaryIndex mBaseIndex;
	protected final Comparator<Quad> mComparator;

	protected IndexedCollection<Quad> mAdds;
	protected IndexedCollection<Quad> mRemoves;

	protected AggregateTernaryIndex(final TernaryIndex theBase) {
		// Leaves both pending collections null, so mAdds and mRemoves must be set before any
		// method that uses them.
		this(theBase, null, null);
	}

	protected AggregateTernaryIndex(final TernaryIndex theBase, final IndexedCollection<Quad> theAdds, final IndexedCollection<Quad> theRemoves) {
		mBaseIndex = theBase;
		mComparator = theBase.comparator();

		mAdds = theAdds;
		mRemoves = theRemoves;
	}
	
	
	private AggregateTernaryIndex(final AggregateTernaryIndex theOther) {
		mBaseIndex = theOther.mBaseIndex;
		mComparator = theOther.mComparator;
		mAdds = theOther.mAdds.copy();
		// Shares the base index, and each pending collection is replaced by its copy().
		mRemoves = theOther.mRemoves.copy();
	}

	@Override
	public AggregateTernaryIndex copy() {
		return new AggregateTernaryIndex(this);
	}

	@Override
	public void dispose() {
		if (mAdds instanceof Disposable) {
			((Disposable) mAdds).dispose();
		}

		if (mRemoves instanceof Disposable) {
			((Disposable) mRemoves).dispose();
		}
	}

	protected IndexedCollection<Quad> additions() {
		return mAdds;
	}

	protected IndexedCollection<Quad> removals() {
		return mRemoves;
	}

	@Override
	public IndexedCollection<Quad> getBaseCollection() {
		return mBaseIndex.getBaseCollection();
	}

	@Override
	public void clear() throws IndexException {
		mAdds.clear();
		mRemoves.clear();
	}

	@Override
	public void persist() throws IndexException {
		mAdds.persist();
		mRemoves.persist();
	}

	@Override
	public Comparator<Quad> comparator() {
		return mComparator;
	}

	@Override
	public boolean contains(Quad theQuad) {
		// An added quad is present even if it is also removed; otherwise a quad counts only when
		// the base holds it and it is not removed.
		return additions().contains(theQuad) || (!removals().contains(theQuad) && mBaseIndex.contains(theQuad));
	}

	private SkippingIterator<Quad> aggregate(final SkippingIterator<Quad> theBase,
	                                         final SkippingIterator<Quad> theAdditions) {
		// Removals are subtracted from the base before the additions are merged in, so an added
		// quad survives a matching removal. The removal stream is always the full collection, even
		// when the base and additions are limited to a range.
		return SkippingIterators.union(SkippingIterators.minus(theBase, removals().iterator_2()), theAdditions);
	}

	@Override
	public SkippingIterator<Quad> iterator(BackendCache theCache) {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theCache);
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator_2();

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad theFirst, BackendCache theCache) {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst, theCache);
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst);

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad theFirst, final Quad theLast) {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst, theLast);
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst, theLast);

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public List<SkippingIterator<Quad>> iterators(final int theCount, BackendCache theCache) {
		Iterator<SkippingIterator<Quad>> aBaseIterators = mBaseIndex.iterators(theCount, theCache).iterator();

		if (!aBaseIterators.hasNext()) {
			// With no base partitions, the additions' own partitioning is used as it stands.
			return additions().iterators(theCount);
		}

		List<SkippingIterator<Quad>> aResult = Lists.newArrayList();
		IndexedCollection<Quad> aAdditions = additions();

		// Start of the first additions range; each later range starts where the previous one
		// ended.
		Quad aBeginQuad = Quads.create(0L, 0L, 0L, -2L);
		Quad aEndQuad = null;

		PeekingSkippingIterator<Quad> aBaseIterator = SkippingIterators.peekingIterator(aBaseIterators.next());
		PeekingSkippingIterator<Quad> aNextIterator;

		while (aBaseIterator != null) {
			aNextIterator = aBaseIterators.hasNext() ? SkippingIterators.peekingIterator(aBaseIterators.next()) : null;

			// An empty next partition cannot supply a boundary, so it is added as it is, and the
			// current partition waits for the next non-empty one or the end. Example: partitions
			// A, B (empty) and C give B first, then A merged with additions from the start quad up
			// to C's first quad, then C merged with additions up to the all-MAX_VALUE quad.
			if (aNextIterator == null || aNextIterator.hasNext()) {

				aEndQuad = aNextIterator != null
				           ? aNextIterator.peek()
				           : Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
				aResult.add(aggregate(aBaseIterator, aAdditions.iterator(aBeginQuad, aEndQuad)));
				aBeginQuad = aEndQuad;

				aBaseIterator = aNextIterator;
			}
			else {
				aResult.add(aNextIterator);
			}
		}

		return aResult;
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public IndexUpdater<Quad> update(final Options theOptions) throws IOException {
		// The merge function comes from the caller's options, while the additions and removals
		// updaters are made with empty options.
		return new AggregateTernaryIndexUpdater(mBaseIndex,
		                                        IndexUpdateOptions.function(theOptions),
		                                        mAdds.update(Options.empty()),
		                                        mRemoves.update(Options.empty()));
	}
}
