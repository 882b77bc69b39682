/*
 * Combines two conventional long iterators into one: the superclass handles iteration and input
 * creation for the pair, while key lookups go through a DualLongMultiInputIterator built over the
 * same two iterators.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.DualConventionalMultiInputIterator;

public final class DualConventionalLongOptimizedMultiInputIterator extends DualConventionalMultiInputIterator<ConventionalLongOptimizedMultiInputIterator, TapeElementInput, TapeElementInputFactory<TapeElementInput>> implements ConventionalLongOptimizedMultiInputIterator {

	private final LongOptimizedMultiInputIterator mLongMultiInputIterator;

	public DualConventionalLongOptimizedMultiInputIterator(final ConventionalLongOptimizedMultiInputIterator theLeftIterator, final ConventionalLongOptimizedMultiInputIterator theRightIterator) {
		super(theLeftIterator, theRightIterator);
		// For keys, id 0 goes to the left iterator and any other id is reduced by one and sent to
		// the right; e.g. id 2 reads the key of the right iterator's input 1.
		mLongMultiInputIterator = new DualLongMultiInputIterator(theLeftIterator, theRightIterator);
	}

	@Override
	public long longValue(final int theInputId, final int theOffset) {
		return mLongMultiInputIterator.longValue(theInputId, theOffset);
	}
}
