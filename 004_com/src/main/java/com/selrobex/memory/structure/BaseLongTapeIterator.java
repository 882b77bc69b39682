/*
 * Adapts BaseIterator to iterators yielding one long per element, caching it for current.
 */
package com.selrobex.memory.structure;

public abstract class BaseLongTapeIterator extends BaseIterator implements LongTapeIterator {

  protected long mLongValue;

  @Override
  public long next() {
    // Throws NoSuchElementException at the end before next0 is called.
    iterateNext();
    mLongValue = next0();
    return mLongValue;
  }

  protected abstract long next0();

  @Override
  public long current() {
    return mLongValue;
  }
}
