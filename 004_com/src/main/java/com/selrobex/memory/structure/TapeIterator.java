/*
 * Joins java.util.Iterator with the closeable, resettable collection iterator, and adds current to
 * re-read the last element returned.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

import java.util.Iterator;

public interface TapeIterator<T extends TapeElementInput> extends Iterator<T>, CollectionIterator {

  @Override
  boolean hasNext();

  @Override
  T next();

  T current();
}
