/*
 * Adapts BaseIterator to object-valued tape iterators by caching the element each next call
 * produces.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

public abstract class BaseConventionalTapeIterator<T extends TapeElementInput> extends BaseIterator
    implements TapeIterator<T> {

  protected T mTapeElementInput;

  @Override
  public T next() {
    // iterateNext throws NoSuchElementException when the tape is exhausted, so next0 is only
    // reached when an element exists.
    iterateNext();
    mTapeElementInput = next0();
    return mTapeElementInput;
  }

  protected abstract T next0();

  @Override
  public T current() {
    return mTapeElementInput;
  }
}
