/*
 * Declares iteration over elements that are a single long, with current repeating the last value
 * returned.
 */
package com.selrobex.memory.structure;

public interface LongTapeIterator extends CollectionIterator {

  @Override
  boolean hasNext();

  long next();

  long current();
}
