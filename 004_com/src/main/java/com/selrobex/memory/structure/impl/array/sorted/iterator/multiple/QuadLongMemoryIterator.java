package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.BaseQuadLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = Utilities.rethrow(aLongContext::longValue);
 * final long aLongValue2 = Utilities.rethrow(aLongContext::longValue1);
 * final long aLongValue3 = Utilities.rethrow(aLongContext::longValue2);
 * final long aLongValue4 = Utilities.rethrow(aLongContext::longValue3);
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor four long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read four elements directly by offset, without mTapeElementInput.position() call
 */
public class QuadLongMemoryIterator extends BaseQuadLongTapeIterator {

  private final LongMultiInputIterator mMemoryInputIterator;

  public QuadLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
    mMemoryInputIterator = theMemoryInputIterator;
  }

  @Override
  protected long current4_0() {
    // Byte offsets of consecutive 8-byte longs in input 0: 8, 16 and 24 are the second, third and
    // fourth values.
    return mMemoryInputIterator.longValue(0, 24);
  }

  @Override
  protected long current3_0() {
    return mMemoryInputIterator.longValue(0, 16);
  }

  @Override
  protected long current2_0() {
    return mMemoryInputIterator.longValue(0, 8);
  }

  @Override
  protected long next0() {
    // The first value comes from the no-argument longValue() overload at offset 0.
    return mMemoryInputIterator.longValue();
  }

  @Override
  protected void reset0() {
    mMemoryInputIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // Advancing is delegated to the input itself, with no assembling step.
    return mMemoryInputIterator.next();
  }

  @Override
  protected void close0() throws IOException {
    // Closing only resets the input, so iteration can start over.
    mMemoryInputIterator.reset();
  }
}
