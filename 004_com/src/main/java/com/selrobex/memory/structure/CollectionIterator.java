/*
 * Declares the resettable, closeable and disposable iteration contract shared by the tape
 * iterators.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.base.Disposable;

import java.io.Closeable;

public interface CollectionIterator extends Closeable, Disposable {

  boolean hasNext();

  void reset();

  void dispose();
}
