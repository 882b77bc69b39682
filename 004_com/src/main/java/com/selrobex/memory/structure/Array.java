/*
 * Declares an id-addressed appendable array of serialized elements. Elements are added from a
 * ByteReader or through an object writer factory, and read back through a tape iterator.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;

import java.io.IOException;

public interface Array extends Collection {

  int getId();

  long getLength();

  int createArray();

  void append(ByteReader theByteReader) throws IOException;

  <T> void append(T theValue, ObjectWriterFactory<T> theWriterFactory) throws IOException;

  TapeIterator getTapeIterator();

  /**
   * Only implementations that override this can hand out a fresh iterator; all others throw
   * UnsupportedOperationException.
   */
  default TapeIterator createTapeIterator() {
    throw new UnsupportedOperationException("unSupported");
  }

  void gotoArray(int theArrayId);

  void dispose(int theArrayId);
}
