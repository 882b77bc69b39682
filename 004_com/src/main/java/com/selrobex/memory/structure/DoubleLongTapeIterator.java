/*
 * Exposes the second long of the current element alongside the first.
 */
package com.selrobex.memory.structure;

public interface DoubleLongTapeIterator extends LongTapeIterator {

  long current2();
}
