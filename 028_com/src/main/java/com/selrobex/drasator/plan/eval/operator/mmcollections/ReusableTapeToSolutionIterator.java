package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.UnmodifiableIterator;

import java.util.NoSuchElementException;

/**
 * An {@link java.util.Iterator} over {@link Solution}s, backed by a {@link TapeIterator} over a sequence of bytes, using the specified {@link SolutionIO}.
 *
 */
class ReusableTapeToSolutionIterator<I extends TapeIterator> extends UnmodifiableIterator<Solution> implements CloseableIterator<Solution> {
    
    /**
     * The solution IO
     */
    private final SolutionIO<?> mIO;

    /**
     * The underlying tape iterator
     */
    private I mIterator;

    /**
     * The next Solution in the iterator
     */
    private Solution mNext = null;

    /**
     * Create a new iterator over the given tape iterator
     *
     * @param theIterator the underlying tape iterator to wrap
     * @param theIO the solution io to interpret the binary data
     */
    ReusableTapeToSolutionIterator(final I theIterator, final SolutionIO<?> theIO) {
        mIterator = theIterator;
        mIO = theIO;
        Disposables.markCreated(this);
    }

    /**
     * Any buffered look-ahead from the previous tape iterator is dropped. The previous iterator is
     * not closed here.
     */
    void setTapeIterator(final I theIterator) {
        mIterator = theIterator;
        mNext = null;
    }

    @Override
    public final void close()  {
        // Closes only the current tape iterator.
        Disposables.markReleased(this);
        CloseableIterator.closeQuietly(mIterator);
    }

    @Override
    public boolean hasNext() {
        // hasNext buffers one decoded solution, so repeated calls do not advance the tape.
        if (mNext != null) {
            return true;
        } else if (mIterator.hasNext()) {
            // Bytes are decoded only when a next element is requested.
            mNext = (Solution) mIO.getElement(mIterator.next());
            return true;
        }
        else return false;
    }

    @Override
    public Solution next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Solution aTmp = mNext;
        mNext = null;
        return aTmp;
    }

}
