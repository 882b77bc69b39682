package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * It is used for representing inner elements that should be used for merging sorted data sequences from different sorters.
 * Inner iterator after finishing sort will use only one table => number of input is equal to 1.
 */
public class LongValueIterator<C extends LongContext> implements LongMultiInputIterator {

  private boolean mRecordMatching;
  protected final C mLongContext;

  public LongValueIterator(final C theLongContext) {
    mLongContext = theLongContext;
  }

  @Override
  public long longValue(int theInputId, int theOffset) {
    // Both arguments are ignored; the single value always comes from the context.
    return mLongContext.longValue();
  }

  @Override
  public boolean next(final int theInputId) {
    // Only one input exists. After each reset() this returns true exactly once and then false.
    if (mRecordMatching) {
      return false;
    }
    mRecordMatching = true;
    return true;
  }

  @Override
  public void reset() {
    mRecordMatching = false;
  }

  @Override
  public void dispose() {
    // There is nothing to release beyond the match flag.
    reset();
  }
}
