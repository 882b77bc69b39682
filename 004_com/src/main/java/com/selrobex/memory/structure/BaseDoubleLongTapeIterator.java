/*
 * Extends the long tape iterator with a second long per element, captured on each advance.
 */
package com.selrobex.memory.structure;

public abstract class BaseDoubleLongTapeIterator extends BaseLongTapeIterator
    implements DoubleLongTapeIterator {

  protected long mLongValue2;

  @Override
  public long next() {
    // super.next advances first, so current2_0 reads the second value of the element just reached
    // and not of the previous one.
    long mResult = super.next();
    mLongValue2 = current2_0();
    return mResult;
  }

  protected abstract long current2_0();

  @Override
  public long current2() {
    return mLongValue2;
  }
}
