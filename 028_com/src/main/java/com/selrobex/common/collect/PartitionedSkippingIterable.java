package com.selrobex.common.collect;

import java.util.List;

/**
 * A {@link SkippingIterable} whose elements can be split into consecutive ranges read apart.
 */
public interface PartitionedSkippingIterable<T> extends SkippingIterable<T> {

	/**
	 * Iterators over (at most) the given number of consecutive, disjoint ranges which together hold
	 * all the elements, in order
	 */
	List<SkippingIterator<T>> iterators(int theCount);
}
