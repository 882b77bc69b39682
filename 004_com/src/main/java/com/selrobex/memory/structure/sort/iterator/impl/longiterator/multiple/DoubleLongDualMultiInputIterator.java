/*
 * Pairs two providers of two-long elements and adds nothing to LongDualMultiInputIterator, which
 * forwards each offset to the chosen provider.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

public class DoubleLongDualMultiInputIterator<I extends LongMultiInputIterator> extends LongDualMultiInputIterator<I> implements LongMultiInputIterator {

    public DoubleLongDualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        super(theLeftProvider, theRightProvider);
    }
}
