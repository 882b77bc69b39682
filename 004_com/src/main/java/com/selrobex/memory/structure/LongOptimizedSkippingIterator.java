/*
 * Declares a tape element iterator that skips by a single long key.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

public interface LongOptimizedSkippingIterator extends TapeIterator<TapeElementInput> {

  boolean skipTo(long theLong);
}
