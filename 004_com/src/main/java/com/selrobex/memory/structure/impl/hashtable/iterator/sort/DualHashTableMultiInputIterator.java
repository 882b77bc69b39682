/*
 * Presents two hash table iterators as one: input id 0 is served by the left iterator, and ids
 * from 1 upward are shifted down by one for the right. getDataInput records which side answered,
 * and the follow-up data calls go to that same side.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.impl.DualConventionalMultiInputIterator;

/**
 * Dual iterator - encapsulates logic over two iterators.
 */
public class DualHashTableMultiInputIterator
        extends DualConventionalMultiInputIterator<ConventionalHashTableMultiInputIterator, HashTableTapeElementInput, HashTableTapeElementInputFactory>
        implements ConventionalHashTableMultiInputIterator {

    private ConventionalHashTableMultiInputIterator mLastIterator;

    public DualHashTableMultiInputIterator(final ConventionalHashTableMultiInputIterator theLeftIterator,
                                           final ConventionalHashTableMultiInputIterator theRightIterator) {
        super(theLeftIterator, theRightIterator);
    }

    @Override
    public HashTableTapeElementInput getDataInput(final int theInputId) {
        if (theInputId == 0) {
            mLastIterator = mLeftInputIterator;
            return mLeftInputIterator.getDataInput(theInputId);
        }
        mLastIterator = mRightInputIterator;
        return mRightInputIterator.getDataInput(theInputId - 1);
    }

    @Override
    public boolean hasNextDataInput() {
        // Requires a getDataInput call since the last reset, because reset clears mLastIterator.
        return mLastIterator.hasNextDataInput();
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        return mLastIterator.getNextDataInput();
    }

    @Override
    public void reset() {
        super.reset();
        mLastIterator = null;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Runs reset after the delegates are disposed so that mLastIterator is cleared as well.
        reset();
    }
}
