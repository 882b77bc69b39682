/*
 * Adds a third long per element on top of the double-long iterator, filled on each advance.
 */
package com.selrobex.memory.structure;

public abstract class BaseTripleLongTapeIterator extends BaseDoubleLongTapeIterator
    implements TripleLongTapeIterator {

  protected long mLongValue3;

  @Override
  public long next() {
    // Runs after the first and second values are cached, so current3_0 reads the element just
    // reached.
    long mResult = super.next();
    mLongValue3 = current3_0();
    return mResult;
  }

  protected abstract long current3_0();

  @Override
  public long current3() {
    return mLongValue3;
  }
}
