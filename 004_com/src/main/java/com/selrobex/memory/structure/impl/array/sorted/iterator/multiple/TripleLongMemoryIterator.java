package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.BaseTripleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * final long aLongValue2 = aInput.longValue();
 * final long aLongValue3 = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor three long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read three elements directly by offset, without mTapeElementInput.position() call
 */
public class TripleLongMemoryIterator extends BaseTripleLongTapeIterator {

  private final LongMultiInputIterator mMemoryInputIterator;

  public TripleLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
    mMemoryInputIterator = theMemoryInputIterator;
  }

  @Override
  protected long current3_0() {
    // Byte offsets of consecutive 8-byte longs in input 0: 8 is the second value and 16 the third.
    return mMemoryInputIterator.longValue(0, 16);
  }

  @Override
  protected long current2_0() {
    return mMemoryInputIterator.longValue(0, 8);
  }

  @Override
  protected long next0() {
    // The first value comes from the no-argument longValue() overload.
    return mMemoryInputIterator.longValue();
  }

  @Override
  protected void reset0() {
    mMemoryInputIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // Advancing is delegated to the input itself, with no assembling round.
    return mMemoryInputIterator.next();
  }

  @Override
  protected void close0() throws IOException {
    // Closing only resets the input, so the iterator can run again.
    mMemoryInputIterator.reset();
  }
}
