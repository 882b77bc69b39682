/*
 * Filters out repeated long values, either given directly or taken from one variable of a
 * solution, by inserting them into an off-heap LongHashSet. add returns true only for a value not
 * seen since the last reset. mSize counts successful inserts so reset can skip an empty set, and
 * mayReset clears the set once it passes a threshold. After that reset, earlier values are
 * accepted again.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.LongHashSetImpl;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;

public class MMSingleLongSolutionSet implements DistinctSolutionsFilter, DistinctLongsFilter {

  /**
   * Number of distinct values after which mayReset empties the set.
   */
  private static final long RESET_THRESHOLD = 32000L;
  private final LongHashSet mSet;
  private final int mVarName;
  private boolean mClosed = false;
  /**
   * Distinct values inserted since construction or the last reset.
   */
  private long mSize = 0L;

  private MMSingleLongSolutionSet(LongHashSet theSet, int theVarName) {
    mSet = theSet;
    mVarName = theVarName;
    Disposables.markCreated(this);
  }

  @Override
  public boolean add(long theLong) throws OperatorException {
    try {
      if (!mSet.putIfAbsent(theLong)) {
        return false;
      } else {
        mSize++;
        return true;
      }
    } catch (IOException theE) {
      throw new OperatorException(theE);
    }
  }

  @Override
  public boolean add(Solution theSolution) throws OperatorException {
    // the size is already counted by add(long)
    if (add(theSolution.get(mVarName))) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void dispose() {
    if (!mClosed) {
      Disposables.markReleased(this);
      mClosed = true;
      mSet.dispose(mSet.getId());
    }
  }

  @Override
  public void close() {
    dispose();
  }

  @Override
  public void reset() {
    // Skips the table reset when nothing has been inserted.
    if (mSize > 0L) {
      mSet.reset(mSet.getId());
      mSize = 0;
    }
  }

  @Override
  public void mayReset() {
    if (mSize > RESET_THRESHOLD) {
      reset();
    }
  }

  /**
   * Builds and selects a fresh hash set sized by the estimated key count. The hook is wrapped in a
   * SpillingCanceller and passed as the set's operation tracker.
   */
  private static MMSingleLongSolutionSet create(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                                final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                final OperationTracker theOperationTracker,
                                                int theVarName,
                                                int theEstimatedKeyCount) {
    LongHashSet aHashSet = new LongHashSetImpl(theSpillingBufferSize, theMemoryContext,
        theMemoryTypeUsageStrategy, theEstimatedKeyCount, theOperationTracker);
    aHashSet.gotoLongHashSet(aHashSet.createLongHashSet());
    return new MMSingleLongSolutionSet(aHashSet, theVarName);
  }

  public static DistinctSolutionsFilterFactory solutionSetFactory(final int theSpillingBufferSize,
                                                                  final MemoryContext theMemoryContext,
                                                                  final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                                  int theVarName,
                                                                  int theEstimatedKeyCount) {
    return theHook -> create(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
        new SpillingCanceller(theHook), theVarName, theEstimatedKeyCount);
  }

  public static DistinctLongsFilterFactory longSetFactory(final int theSpillingBufferSize,
                                                          final MemoryContext theMemoryContext,
                                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                          int theEstimatedKeyCount) {
    return theHook -> create(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy,
        new SpillingCanceller(theHook), -1, theEstimatedKeyCount);
  }
}
