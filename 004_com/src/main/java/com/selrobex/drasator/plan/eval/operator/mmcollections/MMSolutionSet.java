/*
 * Filters out duplicate solutions by storing each solution's serialized bytes in a memory-managed
 * hash set that compares them over all variables. The factory lambda builds the set with a
 * SpillingCanceller around the given CancelHook, creates and selects one set, and wraps it. add
 * reports whether the bytes were new, and mSize counts insertions since creation or the last
 * reset. reset clears the set only when it holds entries, mayReset only past a threshold, and
 * dispose frees it once, after which add and reset fail their state check.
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
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class MMSolutionSet implements DistinctSolutionsFilter {

    private final HashSet mSet;

    private final SolutionIO<Solution> mIO;

    /**
     * Set by dispose; it makes later dispose calls no-ops and makes add and reset throw.
     */
    private boolean mClosed = false;

    /**
     * Successful insertions since creation or the last reset; mayReset compares it with
     * RESET_THRESHOLD.
     */
    private long mSize = 0;

    /**
     * mayReset clears the set only when more entries than this are held.
     */
    private static final long RESET_THRESHOLD = 32_000;

    private MMSolutionSet(HashSet theSet, SolutionIO<Solution> theIO) {
        mSet = theSet;
        mIO = theIO;
        Disposables.markCreated(this);
    }

    @Override
    public boolean add(Solution theSolution) throws OperatorException {
        Preconditions.checkState(!mClosed, "Collection has been disposed");
        return putIfAbsent(theSolution);
    }

    private boolean putIfAbsent(Solution theSolution) {
        ByteReader aSolutionData = mIO.getReader(theSolution);
        try {
            // Rewinding to position 0 makes the whole serialized solution take part in the lookup,
            // wherever the reader was left.
            aSolutionData.setPosition(0);
            // Returns false when the stored set already holds equal bytes under the all-variables
            // comparator; only new entries increase mSize.
            if (!mSet.putIfAbsent(aSolutionData)) {
                return false;
            } else {
                mSize++;
                return true;
            }
        } catch (IOException theE) {
            // putIfAbsent declares no checked exceptions, so the IOException is passed through
            // Utilities.rethrow and the result is thrown.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        if (!mClosed) {
            Disposables.markReleased(this);
            mClosed = true;
            // Frees the set selected in the factory, identified by its current id.
            mSet.dispose(mSet.getId());
        }
    }

    @Override
    public void reset() {
        Preconditions.checkState(!mClosed, "Collection has been disposed");
        // A set with no insertions since the last reset is left untouched, so calling reset twice
        // in a row clears only once.
        if (mSize > 0) {
            mSet.reset(mSet.getId());
            mSize = 0;
        }
    }

    @Override
    public void mayReset() {
        // Example: after 32,001 new solutions the set is cleared; at 32,000 it is kept, so
        // duplicates of those entries are still rejected.
        if (mSize > RESET_THRESHOLD) {
            reset();
        }
    }

    public static DistinctSolutionsFilterFactory factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, long theDistinctSolutionsCount) {
        return theHook -> {

            // The hook is wrapped as the hash set's OperationTracker.
            OperationTracker aTracker = new SpillingCanceller(theHook);

            SolutionIO<Solution> aIO = theFactory.getSolutionIO();

            DefaultHashSet aSet;

            // A positive count within the int range is passed as a sizing hint. Any other count
            // uses the default size.
            if (theDistinctSolutionsCount > 0 && theDistinctSolutionsCount <= Integer.MAX_VALUE) {
                aSet = new DefaultHashSet(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, SolutionComparators.allVars(aIO), (int) theDistinctSolutionsCount, aTracker);
            } else {
                aSet = new DefaultHashSet(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, SolutionComparators.allVars(aIO), aTracker);
            }

            // createHashSet allocates a set and gotoHashSet selects it; getId in reset and dispose
            // then refers to this set.
            aSet.gotoHashSet(aSet.createHashSet());

            return new MMSolutionSet(aSet, aIO);
        };
    }
}
