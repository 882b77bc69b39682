package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;

/**
 * It is used for representing inner elements that should be used for merging sorted data sequences from different sorters.
 * Inner iterator after finishing sort will use only one table => number of input is equal to 1.
 */
public final class QuadLongValueIterator<C extends QuadLongContext> extends TripleLongValueIterator<C> {

  public QuadLongValueIterator(final C theContext) {
    super(theContext);
  }

  @Override
  public long longValue(int theInputId, int theOffset) {

    // Offsets 0, 8 and 16 are delegated to TripleLongValueIterator. 24 is the fourth 8-byte long,
    // and any other offset throws IllegalStateException.
    switch (theOffset) {
      case 0:
      case 8:
      case 16:
        return super.longValue(theInputId, theOffset);
      case 24: return mLongContext.longValue3();
      default:
        throw new IllegalStateException("Wrong offset: " + theOffset);
    }
  }
}
