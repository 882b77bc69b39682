/*
 * Turns the entries of a tape iterator into Solution objects through an ElementIO decoder, reading
 * one element ahead. The tape iterator comes from a supplier, so reset can close the current one
 * and start again from a fresh one. Creation and close are reported to Disposables so that release
 * can be tracked.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.UnmodifiableIterator;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * Iterates over serialized solutions.
 */
class TapeToSolutionIterator<I extends TapeIterator> extends UnmodifiableIterator<Solution>
    implements ResettableIterator<Solution> {

    private final Supplier<? extends I> mGetIterator;
    final ElementIO<? extends Solution> mIO;
    protected I mIterator;
    private Solution mNext = null;

    TapeToSolutionIterator(final Supplier<? extends I> theGetCursor, ElementIO<? extends Solution> theIO) {
        mGetIterator = theGetCursor;
        mIO = theIO;
        // Opening the first tape iterator here means hasNext and next can be called right after
        // construction.
        reset();
        Disposables.markCreated(this);
    }

    @Override
    public void reset() {
        CloseableIterator.closeQuietly(mIterator);
        // The buffered element belongs to the old iterator, so it is dropped before switching to
        // the new one.
        mNext = null;
        mIterator = mGetIterator.get();
    }

    @Override
    public void close() {
        Disposables.markReleased(this);
        CloseableIterator.closeQuietly(mIterator);
    }

    @Override
    public boolean hasNext() {
        if (mNext != null) {
            return true;
        } else if (!mIterator.hasNext()) {
            return false;
        }
        // The decoded element is buffered, so repeated hasNext calls read only one tape entry.
        mNext = mIO.getElement(mIterator.next());
        return true;
    }

    @Override
    public Solution next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final Solution aTmp = mNext;
        // Clearing the buffer makes the next hasNext pull a new tape entry.
        mNext = null;
        return aTmp;
    }
}
