package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor a long value and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read the element directly, without mTapeElementInput.position() call
 */
public final class LongMemoryIterator extends BaseLongTapeIterator {

  private final LongMultiInputIterator mMemoryInputIterator;

  public LongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
    mMemoryInputIterator = theMemoryInputIterator;
  }

  @Override
  protected long next0() {
    // The value is read straight from the memory input through the no-argument longValue()
    // overload, so no collect step is needed.
    return mMemoryInputIterator.longValue();
  }

  @Override
  protected void reset0() {
    mMemoryInputIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // Advancing is delegated to the input's no-argument next().
    return mMemoryInputIterator.next();
  }

  @Override
  protected void close0() throws IOException {
    // Closing only resets the input, so the same iterator can be iterated again.
    mMemoryInputIterator.reset();
  }
}
