/*
 * Drops duplicate solutions by inserting their serialized bytes into a memory-managed hash set
 * that compares all variables. The factory builds the HashSet, passing a size when the cardinality
 * is positive, and wraps it. add reports whether a solution was new, reset empties the set,
 * mayReset empties it only past a threshold, and dispose releases it. After dispose, add and reset
 * throw IllegalStateException.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashSet;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class MMSolutionSet implements DistinctSolutionsFilter {

    /**
     * mayReset empties the set only when more than this many distinct solutions are held: a count
     * of 32,001 triggers a reset, while 32,000 does not.
     */
    private static final long RESET_THRESHOLD = 32_000;

    private final HashSet mSet;

    private final SolutionIO<Solution> mIO;

    private boolean mClosed = false;

    /**
     * Counts only solutions actually inserted, so duplicates never move the count toward
     * RESET_THRESHOLD. reset sets it back to zero.
     */
    private long mSize = 0;

    private MMSolutionSet(final HashSet theSet, final SolutionIO<Solution> theIO) {
        mSet = theSet;
        mIO = theIO;

        Disposables.markCreated(this);
    }


    @Override
    public boolean add(final Solution theSolution) throws OperatorException {
        Preconditions.checkState(!mClosed, "Collection has been disposed");
        return putIfAbsent(theSolution);
    }

    private boolean putIfAbsent(final Solution theSolution) {
        final ByteReader aSolutionData = mIO.getReader(theSolution);
        try {
            // The reader is rewound so the whole serialized solution is hashed and compared,
            // wherever its position was left before.
            aSolutionData.setPosition(0);
            if (!mSet.putIfAbsent(aSolutionData)) {
                return false;
            }
            mSize++;
            return true;
        } catch (final IOException theE) {
            // IOException is checked, so it is passed through Utilities.rethrow. The throw keyword
            // lets the method compile without returning a value on this path.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        // mClosed makes dispose idempotent: a second call neither marks the set released again nor
        // disposes the set again.
        if (!mClosed) {
            Disposables.markReleased(this);
            mClosed = true;
            mSet.dispose(mSet.getId());
        }
    }

    @Override
    public void reset() {
        Preconditions.checkState(!mClosed, "Collection has been disposed");

        // An empty set is left alone, which skips the reset call on the underlying structure.
        if (mSize > 0) {
            mSet.reset(mSet.getId());
            mSize = 0;
        }
    }

    @Override
    public void mayReset() {
        // There is no closed check here; if the set was disposed while its count was above the
        // threshold, the reset call throws.
        if (mSize > RESET_THRESHOLD) {
            reset();
        }
    }


    public static DistinctSolutionsFilterFactory factory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final SolutionFactory<?> theFactory, final long theDistinctSolutionsCardinality) {
        return (theTracker) -> {

            SolutionIO<Solution> aIO = theFactory.getSolutionIO();
            // A positive cardinality is narrowed to int and passed as the initial size; zero or a
            // negative value uses the constructor without a size.
            HashSet aHashSet = theDistinctSolutionsCardinality > 0 ? new DefaultHashSet(theSpillingBufferSize, theMemoryContext,
                            theMemoryTypeUsageStrategy, SolutionComparators.allVars(aIO), (int) theDistinctSolutionsCardinality,
                            theTracker) :
                            new DefaultHashSet(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
                                    SolutionComparators.allVars(aIO), theTracker);
            aHashSet.gotoHashSet(aHashSet.createHashSet());
            return new MMSolutionSet(aHashSet, aIO);
        };
    }

}
