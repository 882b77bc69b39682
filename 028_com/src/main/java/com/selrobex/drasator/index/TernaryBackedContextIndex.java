package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

/**
 * A {@link ContextIndex} which is backed by a {@link TernaryIndex}. Most operations on this index are undefined because
 * the {@code ContextIndex} knows very little about the content and order of the underlying collection.
 */
public class TernaryBackedContextIndex implements MutableContextIndex {

	/**
	 * The base storage collection.
	 */
	private final TernaryIndex mTernaryIndex;

	/**
	 * Create a {@link TernaryBackedContextIndex} which is backed by the given {@link TernaryIndex} base collection.
	 *
	 * @param theTernaryIndex The underlying base collection used by {@code this}.
	 */
	protected TernaryBackedContextIndex(TernaryIndex theTernaryIndex) {
		mTernaryIndex = theTernaryIndex;
	}

	/**
	 * Generate an exception that declares that this index is immutable.
	 *
	 * @return A runtimeException to reject an operation.
	 */
	static RuntimeException throwImmutable() {
		// This returns the exception rather than throwing it, so callers write "throw
		// throwImmutable()" and the compiler sees the method end.
		return new IllegalStateException("This indexed collection is immutable");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSingleContext() {
		// Returns a context only when exactly one distinct context exists. No contexts, or
		// several, give -2. For example, {5} gives 5 and {5, 7} gives -2.
		try (final SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectGroupingContextIterator(mTernaryIndex.iterator())) {
			if (aIter.hasNext() == false)
				return -2;

			long aFirstContext = aIter.next().getContext();

			return aIter.hasNext() ? -2 : aFirstContext;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() throws IndexException {
		throw throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void persist() throws IndexException {
		throw throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long count(ContextCount theElement) {
		// The seek uses 0 for subject, predicate and object with the wanted context. The first
		// group found may belong to a later context, so a mismatch counts as 0.
		try (final SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0L, 0L, 0L, theElement.getContext())))) {
			if (aIter.hasNext()) {
				ContextCount aCount = aIter.next();
				return (aCount.getContext() == theElement.getContext()) ? aCount.getCount() : 0L;
			}

			return 0L;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(ContextCount theElement) {
		return TernaryBackedContextIndexCollection.contains(theElement, mTernaryIndex);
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
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, BackendCache theCache) {
		// Only the context of theBegin is used; the other positions are zero.
		return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0L, 0L, 0L, theBegin.getContext()), theCache));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<ContextCount> iterator(BackendCache theCache, CancellationPoint theCancellationPoint) {
		return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(theCache, theCancellationPoint));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, ContextCount theEnd, BackendCache theCache) {
		// Only the contexts of theBegin and theEnd bound the range.
		return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0L, 0L, 0L, theBegin.getContext()), Quads.create(0L, 0L, 0L, theEnd.getContext()), theCache));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexOrder order() {
		return IndexOrder.C;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexedCollection<ContextCount> getBaseCollection() {
		// A new wrapper is built on every call. It is immutable, like this index.
		return new TernaryBackedContextIndexCollection(mTernaryIndex.getBaseCollection());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MutableContextIndex copy() {
		throw throwImmutable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<ContextCount> update(Options theOptions) {
		throw throwImmutable();
	}
}
