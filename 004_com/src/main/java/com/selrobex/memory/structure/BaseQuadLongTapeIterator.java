/*
 * Adds a fourth long per element on top of the triple-long iterator, filled on each advance.
 */
package com.selrobex.memory.structure;

public abstract class BaseQuadLongTapeIterator extends BaseTripleLongTapeIterator
    implements QuadLongTapeIterator {

  protected long mLongValue4;

  @Override
  public long next() {
    // The chain of super.next calls fills values one to three first, so current4_0 sees the same
    // element.
    long mResult = super.next();
    mLongValue4 = current4_0();
    return mResult;
  }

  protected abstract long current4_0();

  @Override
  public long current4() {
    return mLongValue4;
  }
}
