/*
 * Collects solutions in a memory-managed array and returns them in the order they were appended. A
 * builder from createBuilder or factory creates and selects one array in initSequence, and build
 * wraps that array with the SolutionIO the builder was constructed with. The supplier of
 * SolutionIO instances is carried from the builder into the sequence, and createIterator asks it
 * for another SolutionIO each time an iterator is made.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.DefaultArrayImpl;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.function.Supplier;

/**
 * Class for iterating over Solutions backed by a memory managed Array. This class does not support sorting, so returns
 * the elements in the order they were appended
 *
 */
public class MMSolutionSequence extends AbstractMMSolutionSequence<Array> {

    /**
     * Invoked on every createIterator call instead of reusing the SolutionIO held by the base
     * class.
     */
    private final Supplier<SolutionIO<Solution>> mIOSupplier;

    private MMSolutionSequence(Array theArray, SolutionIO<Solution> theIO, Supplier<SolutionIO<Solution>> theIOSupplier) {
        super(theArray, theIO);
        mIOSupplier = theIOSupplier;
    }

    /**
     * Binds getSolutionIO as the supplier, so the builder can draw one SolutionIO now and the
     * sequence can draw more later.
     */
    public static SolutionSequence.Builder createBuilder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CancelHook theCancelHook, SolutionFactory<?> theSolutionFactory) {
        return new MMSolutionSequence.Builder(theSolutionFactory::getSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook);
    }

    @MustBeClosed
    public ResettableIterator<Solution> createIterator() {
        // Checked first, so no tape iterator or SolutionIO is requested when assertData rejects
        // the sequence.
        assertData();

        // The tape source is passed as a method reference, so the iterator receives a way to
        // create tape iterators rather than one fixed instance.
        return new DisposableTapeToSolutionIterator<>(mDataArray::createTapeIterator, mIOSupplier.get());
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<Array> {

        private final Supplier<SolutionIO<Solution>> mIOSupplier;

        Builder(Supplier<SolutionIO<Solution>> theSolutionIO, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryType, CancelHook theCancelHook) {
            // The supplier is called once here for the SolutionIO the base builder works with, and
            // kept for the sequence that build returns.
            super(theSolutionIO.get(), theSpillingBufferSize, theMemoryContext, theMemoryType, theCancelHook);
            mIOSupplier = theSolutionIO;
        }

        @Override
        Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryType, OperationTracker theOperationTracker) {
            // createArray allocates an array inside this structure and gotoArray selects it as
            // current before the structure is handed back.
            Array aArray = new DefaultArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryType, theOperationTracker);

            int aId = aArray.createArray();

            aArray.gotoArray(aId);

            return aArray;
        }

        @Override
        public SolutionSequence build() throws OperatorException {

            preBuild();

            // A null mSequence means no array was initialised, and it maps to the shared empty
            // sequence.
            return mSequence == null
                    ? SolutionSequences.empty()
                    : new MMSolutionSequence(mSequence, mSolutionIO, mIOSupplier);
        }
    }

    public static SolutionSequence.BuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theSolutionFactory) {
        // Defers builder creation until a CancelHook is supplied, capturing the other settings.
        return theHook -> MMSolutionSequence.createBuilder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHook, theSolutionFactory);
    }
}
