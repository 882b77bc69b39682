/*
 * Pairs two providers of four-long elements and relies on the inherited offset forwarding without
 * adding behaviour of its own.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

public class QuadLongDualMultiInputIterator<I extends LongMultiInputIterator> extends TripleLongDualMultiInputIterator<I> implements LongMultiInputIterator {

    public QuadLongDualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        super(theLeftProvider, theRightProvider);
    }
}
