package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;

/**
 * It is used for representing inner elements that should be used for merging sorted data sequences from different sorters.
 * Inner iterator after finishing sort will use only one table => number of input is equal to 1.
 */
public class DoubleLongValueIterator<C extends DoubleLongContext> extends LongValueIterator<C> {

  public DoubleLongValueIterator(final C theContext) {
    super(theContext);
  }

  @Override
  public long longValue(int theInputId, int theOffset) {

    // Offsets are byte positions of 8-byte longs: 0 is the first value and 8 the second. Any other
    // offset throws IllegalStateException.
    switch (theOffset) {
      case 0: return super.longValue(theInputId, theOffset);
      case 8: return mLongContext.longValue1();
      default:
        throw new IllegalStateException("Wrong offset: " + theOffset);
    }
  }
}
