/*
 * Exposes the third long of the current element alongside the first two.
 */
package com.selrobex.memory.structure;

public interface TripleLongTapeIterator extends DoubleLongTapeIterator {

  long current3();
}
