package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;

/**
 * An immutable {@link IndexedCollection} of contexts which is backed by a collection of {@link Quad}s.
 */
public class TernaryBackedContextIndexCollection implements IndexedCollection<ContextCount> {

	/**
	 * The base collection.
	 */
	private final IndexedCollection<Quad> mQuadCollection;

	/**
	 * Create a {@link TernaryBackedContextIndexCollection} which is backed by the given {@link IndexedCollection} base collection.
	 *
	 * @param theQuadCollection The underlying base collection used by {@code this}.
	 */
	TernaryBackedContextIndexCollection(IndexedCollection<Quad> theQuadCollection) {
		mQuadCollection = theQuadCollection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<ContextCount> insert() {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<ContextCount> delete() {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<ContextCount> update(Options theOptions) {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExternalSorter<ContextCount> sorter(Options theOptions) {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() throws IndexException {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void persist() throws IndexException {
		throw TernaryBackedContextIndex.throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexedCollection<ContextCount> copy() {
		// this is an immutable collection
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Comparator<ContextCount> comparator() {
		return IndexComparators.Contexts.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(ContextCount theElement) {
		return contains(theElement, mQuadCollection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContextCount get(ContextCount theValue) throws IndexException {
		// This returns the first group at or after the requested context when it has exactly that
		// context. It returns null when no group remains or the group belongs to a later context.
		try (final SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectCountingContextIterator(mQuadCollection.iterator(Quads.create(0L, 0L, 0L, theValue.getContext())))) {
			if (aIter.hasNext()) {
				ContextCount aCount = aIter.next();
				return (aCount.getContext() == theValue.getContext()) ? aCount : null;
			}

			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, ContextCount theEnd) {
		// Only the contexts of theBegin and theEnd are used, with 0 in the other three positions.
		return GroupingIteratorBuilder.selectCountingContextIterator(mQuadCollection.iterator(Quads.create(0L, 0L, 0L, theBegin.getContext()), Quads.create(0L, 0L, 0L, theEnd.getContext())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin) {
		return GroupingIteratorBuilder.selectCountingContextIterator(mQuadCollection.iterator(Quads.create(0L, 0L, 0L, theBegin.getContext())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		// the size is unknown
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SkippingIterator<ContextCount>> iterators(int theCount) {
		// Lists.transform returns a lazy view, so every get(i) applies
		// selectCountingContextIterator again and builds a new wrapper over the same quad
		// iterator.
		return Lists.transform(
				mQuadCollection.iterators(theCount),
				GroupingIteratorBuilder::selectCountingContextIterator
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// This closes the wrapped quad collection itself, not just this view.
		mQuadCollection.close();
	}

	@Override
	public SkippingIterator<ContextCount> iterator() {
		return GroupingIteratorBuilder.selectCountingContextIterator(mQuadCollection.iterator());
	}

	/**
	 * True only when the first quad at or after the seek point has exactly the requested context.
	 * An empty range gives false.
	 */
	static boolean contains(ContextCount theElement, SkippingIterable<Quad> theTernaryIterable) {
		try (final SkippingIterator<Quad> aIter = theTernaryIterable.iterator(Quads.create(0L, 0L, 0L, theElement.getContext()))) {
			return aIter.hasNext() && (aIter.next().getContext() == theElement.getContext());
		}
	}

	/**
	 * Returns 0 both when no group remains and when the first group belongs to a later context.
	 */
	static long count(ContextCount theElement, SkippingIterable<Quad> theTernaryIterable) {
		try (final SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectCountingContextIterator(theTernaryIterable.iterator(Quads.create(0L, 0L, 0L, theElement.getContext())))) {
			if (aIter.hasNext()) {
				ContextCount aCount = aIter.next();
				return (aCount.getContext() == theElement.getContext()) ? aCount.getCount() : 0L;
			}

			return 0L;
		}
	}
}
