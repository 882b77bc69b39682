/*
 * Exposes the fourth long of the current element alongside the first three.
 */
package com.selrobex.memory.structure;

public interface QuadLongTapeIterator extends TripleLongTapeIterator {

  long current4();
}
