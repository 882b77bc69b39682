package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;

/**
 * It is used for representing inner elements that should be used for merging sorted data sequences from different sorters.
 * Inner iterator after finishing sort will use only one table => number of input is equal to 1.
 */
public class TripleLongValueIterator<C extends TripleLongContext> extends DoubleLongValueIterator<C> {

  public TripleLongValueIterator(final C theContext) {
    super(theContext);
  }

  @Override
  public long longValue(int theInputId, int theOffset) {

    // Offsets 0 and 8 are delegated to DoubleLongValueIterator. 16 is the third 8-byte long, and
    // any other offset throws IllegalStateException.
    switch (theOffset) {
      case 0:
      case 8:
        return super.longValue(theInputId, theOffset);
      case 16: return mLongContext.longValue2();
      default:
        throw new IllegalStateException("Wrong offset: " + theOffset);
    }
  }
}
