package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * Not a java.util map. lookUpByKey returns a TapeIterator rather than a single value.
 */
public interface HashTable extends Collection {

  int getId();

  int createHashTable();

  void setComparator(Comparator theComparator);

  void calculateDefaultPartitionCount(int thePartitionCount);

  void put(ByteReader theByteReader) throws IOException;

  TapeIterator lookUpByKey(ByteReader theByteReader);

  /**
   * Puts the element unless one with an equal key is stored.
   *
   * @return the stored element with that key (positioned at its start), or null if the element was put
   */
  default ByteReader putIfAbsent(ByteReader theByteReader) throws IOException {
    final long aStart = theByteReader.getPosition();
    final TapeIterator<?> aEntry = lookUpByKey(theByteReader);
    if (aEntry.hasNext()) {
      return aEntry.next();
    }
    aEntry.close();
    theByteReader.setPosition(aStart);
    put(theByteReader);
    return null;
  }

  TapeIterator keys();

  boolean contains(ByteReader theByteReader);

  void gotoHashTable(int theHashTableId);

  void reset(int theHashTableId);

  void dispose(int theHashTableId);

  void start();

  void stop();
}
