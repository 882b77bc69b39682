/*
 * Presents an existing ternary index plus two diff collections as one mutable index. Quads listed
 * in the additions are shown, quads listed in the removals are hidden, and all other quads come
 * from the base. Reads merge the three sources on the fly, and the nested updater writes only to
 * the two diffs. The base is not written here: clear, persist and dispose act only on the diffs,
 * and copies share the base while copying the diffs.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A {@link TernaryIndex} that is mutable. This index is backed by an index and two
 * collections which are to be kept as diffs over that index.</p>
 *
 */
public class AggregateTernaryIndex implements MutableTernaryIndex {

	/**
	 * The base index we are wrapping and adapting to be mutable
	 */
	protected final TernaryIndex mBaseIndex;

	/**
	 * A comparator that can compare elements in this index
	 */
	protected final Comparator<Quad> mComparator;

	/**
	 * Holds the elements added over the base index
	 */
	protected IndexedCollection<Quad> mAdds;

	/**
	 * Holds the elements removed off the base index
	 */
	protected IndexedCollection<Quad> mRemoves;

	protected AggregateTernaryIndex(TernaryIndex theBase) {
		// Leaves both diff collections null. clear, persist, copy and the updaters use the fields
		// directly, so those fields must be set before any of these is called.
		this(theBase, null, null);
	}

	protected AggregateTernaryIndex(TernaryIndex theBase, IndexedCollection<Quad> theAdds, IndexedCollection<Quad> theRemoves) {
		mBaseIndex = theBase;
		// The comparator is read once from the base and reported as this index's own.
		mComparator = theBase.comparator();
		mAdds = theAdds;
		mRemoves = theRemoves;
	}

	private AggregateTernaryIndex(AggregateTernaryIndex theOther) {
		mBaseIndex = theOther.mBaseIndex;
		mComparator = theOther.mComparator;
		// Each diff collection is copied through its own copy(), while the base index reference is
		// shared with the source.
		mAdds = theOther.mAdds.copy();
		mRemoves = theOther.mRemoves.copy();
	}

	@Override
	public AggregateTernaryIndex copy() {
		return new AggregateTernaryIndex(this);
	}

	@Override
	public void dispose() {
		// Only diff collections that implement Disposable are released; the base index is not
		// disposed here.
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
	public void clear() throws IndexException {
		// Emptying both diffs makes the view show exactly the base contents again.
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
		// An addition wins outright. Otherwise the quad is visible only if the base has it and no
		// removal hides it; for example, a quad in both base and removals gives false || (false &&
		// true) = false.
		return additions().contains(theQuad) || !removals().contains(theQuad) && mBaseIndex.contains(theQuad);
	}

	private SkippingIterator<Quad> aggregate(SkippingIterator<Quad> theBase, SkippingIterator<Quad> theAdditions) {
		// Removals are subtracted from the base stream before the additions are merged in, so a
		// quad that is both removed and added still appears. The removals iterator is not limited
		// to the requested range.
		return SkippingIterators.union(SkippingIterators.minus(theBase, removals().iterator()), theAdditions);
	}

	@Override
	public SkippingIterator<Quad> iterator() {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator();
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator();

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public SkippingIterator<Quad> iterator(Quad theFirst) {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst);
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst);

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public SkippingIterator<Quad> iterator(Quad theFirst, Quad theLast) {
		SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst, theLast);
		SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst, theLast);

		return aggregate(aBaseIterator, aAdditionsIterator);
	}

	@Override
	public List<SkippingIterator<Quad>> iterators(int theCount) {
		// Partitions follow the base index's own split. The additions are cut at the first quad of
		// each following base partition, so each addition lands in one partition.
		Iterator<SkippingIterator<Quad>> aBaseIterators = mBaseIndex.iterators(theCount).iterator();

		if (!aBaseIterators.hasNext()) {
			// With no base partitions at all, the additions are split on their own.
			return additions().iterators(theCount);
		}

		List<SkippingIterator<Quad>> aResult = Lists.newArrayList();
		IndexedCollection<Quad> aAdditions = additions();
		// The first additions range starts from this fixed quad, and each later range starts where
		// the previous one ended.
		Quad aBeginQuad = Quads.create(0L, 0L, 0L, -2L);
		Quad aEndQuad = null;
		PeekingSkippingIterator<Quad> aNextIterator;

		// each partition of the additions ends where the next base partition begins
		for (PeekingSkippingIterator<Quad> aBaseIterator = SkippingIterators.peekingIterator(aBaseIterators.next()); aBaseIterator != null;
		     aBaseIterator = aNextIterator) {

			aNextIterator = null;
			// Empty base partitions have no first quad to bound a range, so they are passed over.
			while (aNextIterator == null && aBaseIterators.hasNext()) {
				aNextIterator = SkippingIterators.peekingIterator(aBaseIterators.next());
				if (!aNextIterator.hasNext()) {
					aNextIterator = null;
				}
			}
			// The last partition's additions run up to a quad whose fields are all Long.MAX_VALUE.
			// A range's end is excluded, so consecutive ranges neither overlap nor leave gaps. For
			// example, base partitions that begin at A, B and C get the additions ranges [start,
			// B), [B, C) and [C, max).
			aEndQuad = aNextIterator != null ? aNextIterator.peek() : Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
			// Each partition pairs one base partition with its slice of the additions, and the
			// full removals are applied to every partition.
			aResult.add(aggregate(aBaseIterator, aAdditions.iterator(aBeginQuad, aEndQuad)));
			aBeginQuad = aEndQuad;
		}

		return aResult;
	}

	@Override
	public IndexOrder order() {
		return mBaseIndex.order();
	}

	@Override
	public long size() {
		// Counts are combined arithmetically without looking at the elements. The result is exact
		// only while additions are absent from the base and removals are present in it.
		return mBaseIndex.size() + additions().size() - removals().size();
	}

	@Override
	public IndexUpdater<Quad> insert() {
		return new Updater(true);
	}

	@Override
	public IndexUpdater<Quad> delete() {
		return new Updater(false);
	}

	/**
	 * Applies each value against both diffs. It first undoes the opposite diff, and only when
	 * nothing was there does it write to the matching diff, and then only when the base state
	 * makes the write a real change.
	 */
	private class Updater extends IndexUpdaterBase<Quad> {

		private final boolean mAddition;

		private final IndexUpdater<Quad> mAdder;
		private final IndexUpdater<Quad> mRemover;
		private final Predicate<Quad> mContains;

		private Updater(boolean theAddition) {
			super(null);

			// Base membership is tested through a predicate built once over a single base iterator
			// when the updater is created.
			mContains = SkippingIterators.sortedContains(mBaseIndex.iterator());

			mAddition = theAddition;
			// For an insert, mAdder writes to the additions and mRemover deletes from the
			// removals; for a delete the two roles swap collections.
			mAdder = (mAddition ? mAdds : mRemoves).insert();
			mRemover = (!mAddition ? mAdds : mRemoves).delete();
		}

		@Override
		public IndexUpdater<Quad> listener(IndexListener<Quad> theListener) {
			// Changes to the removals collection are reported reversed, because inserting into
			// removals hides a quad from the view and deleting from it makes the quad visible
			// again. Changes to the additions are reported unchanged.
			mAdder.listener(mAddition ? theListener : IndexListeners.reverseListener(theListener));
			mRemover.listener(!mAddition ? theListener : IndexListeners.reverseListener(theListener));

			return super.listener(theListener);
		}

		@Override
		protected Result update(Quad theT) throws IndexException {
			// The opposite diff is undone first. On an insert, a quad listed in removals is
			// deleted from there and reported; a quad in the base is IGNORED, since it is already
			// visible; only a quad in neither goes into the additions.
			mRemover.value(theT);

			// For a delete, the same test removes the quad from the additions if it is there, and
			// otherwise hides it with a removal only when the base holds it.
			if (mRemover.result() == Result.IGNORED && mContains.apply(theT) != mAddition) {
				mAdder.value(theT);
				return mAdder.result();
			}
			else {
				return mRemover.result();
			}
		}

		@Override
		public boolean finish() throws IndexException {
			// Both inner updaters are finished before the base class's finish runs.
			mAdder.finish();
			mRemover.finish();

			return super.finish();
		}
	}
}
