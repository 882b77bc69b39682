/*
 * Pairs two providers of three-long elements and relies on the inherited offset forwarding without
 * adding behaviour of its own.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

public class TripleLongDualMultiInputIterator<I extends LongMultiInputIterator> extends DoubleLongDualMultiInputIterator<I> implements LongMultiInputIterator {

    public TripleLongDualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        super(theLeftProvider, theRightProvider);
    }
}
