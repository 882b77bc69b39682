/*
 * Answers key lookups from the current long of whichever provider getProvider picks for the input
 * id.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

public class LongDualMultiInputIterator<I extends LongMultiInputIterator> extends BaseDualMultiInputIterator<I> implements LongMultiInputIterator {

    public LongDualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        super(theLeftProvider, theRightProvider);
    }

    @Override
    public long longValue(final int theInputId) {
        return getProvider(theInputId).longValue();
    }

    @Override
    public long longValue(final int theInputId, final int theOffset) {
        // The provider is addressed as a single input and gets input id 0; only the offset is
        // passed on.
        return getProvider(theInputId).longValue(0, theOffset);
    }
}
