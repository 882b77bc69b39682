package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;

/**
 * <p>An index which contains arbitrary length quantities.</p>
 *
 */
@SuppressWarnings("deprecation")
public interface NaryIndex<T extends SupportsContext> extends Disposable, SkippingIterable<T> {
	/**
	 * Used by every overload without a BackendCache argument and by IteratorBuilder.create.
	 */
	public static final BackendCache DEFAULT_CACHE_SETTING = BackendCache.Enabled;
	
	/**
	 * Returns true if the index contains the specified quantity.
	 * 
	 * @param theT the quantity
	 * @return true if the index contains the quantity
	 */
	boolean contains(T theT);
		

	@Override
	Comparator<T> comparator();
	
	/**
	 * Returns the order in which the quantities are sorted
	 * 
	 * @return the order of the index
	 */
	IndexOrder order();
	
	/**
	 * Returns the {@link IndexedCollection} on which this Index is built.
	 * 
	 * @return {@link IndexedCollection}
	 */
	IndexedCollection<T> getBaseCollection();
	
	/**
	 * Returns an iterator over the range of quantities from {@code theBegin} to {@code theEnd}.
	 *
	 *
	 * @param theBegin the quantity that is the lower bound of the range in the logical ordering
	 * @param theEnd the quantity that is the upper bound of the range in the logical ordering
	 * @return an iterator over the range
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
		return iterator(theBegin, theEnd, DEFAULT_CACHE_SETTING);
	}

	/**
	 * Returns an iterator over the quantities starting at {@code theStart} in the ordering of this index.
	 *
	 *
	 * @param theStart the starting quantity
	 * @return an iterator over the quantities in the index
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theStart) {
		return iterator(theStart, DEFAULT_CACHE_SETTING);
	}
	
	/**
	 * Iterators returned by these methods must be closed by the caller.
	 */
	@MustBeClosed
	SkippingIterator<T> iterator(BackendCache theCache);

	/**
	 * Returns an iterator over the sequence of quantities that are contained in this index.
	 *
	 *
	 * @return an iterator over the index
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator() {
		return iterator(DEFAULT_CACHE_SETTING);
	}
	
	@MustBeClosed	
	default SkippingIterator<T> iterator(T theBegin, T theEnd, BackendCache theCache) {
		// The range is applied on top of a full iterator; how far it narrows the scan is decided
		// by SkippingIterators.iterateRange.
		return SkippingIterators.iterateRange(iterator(theCache), theBegin, theEnd);
	}

	@MustBeClosed		
	default SkippingIterator<T> iterator(T theBegin, BackendCache theCache) {
		// The start bound is applied on top of a full iterator through
		// SkippingIterators.iterateBeginning.
		return SkippingIterators.iterateBeginning(this.iterator(theCache), theBegin);
	}
}
