package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.BaseDoubleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * final long aLongValue2 = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor two long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read two elements directly by offset, without mTapeElementInput.position() call
 */
public class DoubleLongMemoryIterator extends BaseDoubleLongTapeIterator {

  private final LongMultiInputIterator mMemoryInputIterator;

  public DoubleLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
    mMemoryInputIterator = theMemoryInputIterator;
  }

  /**
   * Offsets are in bytes: the second long follows the first 8-byte long at offset 8 of input 0.
   */
  @Override
  protected long current2_0() {
    return mMemoryInputIterator.longValue(0, 8);
  }

  @Override
  protected long next0() {
    // The first long comes from the no-argument longValue() overload.
    return mMemoryInputIterator.longValue();
  }

  @Override
  protected void reset0() {
    mMemoryInputIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // The current element is taken from the memory input, with no assembling step.
    return mMemoryInputIterator.next();
  }

  @Override
  protected void close0() throws IOException {
    // Closing only resets the input, so the iterator can be run again.
    mMemoryInputIterator.reset();
  }
}
