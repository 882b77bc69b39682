/*
 * Stores solutions as byte tapes in a memory-managed array and reads them back by decoding each
 * tape through the solution I/O. Closing disposes of the array and drops the reference, after
 * which iterator, isEmpty and size fail their precondition check. The nested builder has
 * AbstractBuilder create the array lazily, appends each encoded solution to it and reports the
 * array length as the size.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract memory-managed solution sequence
 *
 */
abstract class AbstractMMSolutionSequence<T extends Array> implements SolutionSequence {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMMSolutionSequence.class);

    /**
     * Sequence data
     */
    T mDataArray;

    /**
     * Solutions I/O
     */
    final ElementIO<Solution> mSolutionIO;


    AbstractMMSolutionSequence(final T theDataArray,
                               final ElementIO<Solution> theSolutionIO) {
        mDataArray = theDataArray;
        mSolutionIO = theSolutionIO;
    }

    @Override
    public ResettableIterator<Solution> iterator() {
        assertData();
        // Passes the array's tape-iterator method rather than a single iterator, leaving the
        // iterator to obtain tapes through it.
        return new TapeToSolutionIterator<>(mDataArray::getTapeIterator, mSolutionIO);
    }

    @Override
    public boolean isEmpty() {
        assertData();
        return mDataArray.getLength() == 0;
    }

    @Override
    public long size() {
        assertData();
        return mDataArray.getLength();
    }

    @Override
    public void close() throws OperatorException {
        // The array is null after the first close, so closing again does nothing.
        if (mDataArray != null) {
            LOGGER.trace("Disposing of sequence {}", getClass());
            mDataArray.dispose(mDataArray.getId());
            mDataArray = null;
        }
    }

    void assertData() {
        // Throws IllegalArgumentException once close has disposed of the data.
        Preconditions.checkArgument(mDataArray != null, "Sequence data has been disposed of");
    }

    /**
     * Builder for memory-managed sequences, suitable for most builders
     *
     */
    abstract static class Builder<T extends Array> extends AbstractBuilder<T> {

        Builder(final SolutionIO<Solution> theSolutionIO,
                final int theSpillingThreshold,
                final MemoryContext theMemoryContext,
                final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                final CancelHook theCancelHook) {
            super(theSolutionIO, theSpillingThreshold, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook);
        }

        @Override
        void disposeSequence() {
            // Leaves mSequence set; AbstractBuilder.close clears it after calling this.
            if (mSequence != null) {
                LOGGER.trace("Disposing of sequence {}", getClass());
                mSequence.dispose(mSequence.getId());
            }
        }

        @Override
        void add(final ByteReader theSolution) throws IOException {
            // mSequence exists here because AbstractBuilder.add creates it through checkSequence
            // before calling this.
            mSequence.append(theSolution);
        }

        @Override
        public long size() {
            // Reads the array length instead of the counter kept by AbstractBuilder; it is 0
            // before the first add, because the array is created lazily.
            return mSequence == null ? 0L : mSequence.getLength();
        }

    }

}
