/*
 * Declares an id-addressed hash set of serialized keys. A comparator and a partition count are
 * configured, keys are added with put or putIfAbsent, and the set is queried with contains and
 * enumerated through keys. start and stop bracket use, and reset and dispose take a set id.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

public interface HashSet extends Collection {

  int getId();

  int createHashSet();

  void setComparator(Comparator theComparator);

  void calculateDefaultPartitionCount(int thePartitionCount);

  void put(ByteReader theByteReader) throws IOException;

  boolean putIfAbsent(ByteReader theByteReader) throws IOException;

  boolean contains(ByteReader theByteReader);

  TapeIterator keys();

  void gotoHashSet(int theHashSetId);

  void start();

  void stop();

  void reset(int theHashSetId);

  void dispose(int theHashSetId);
}
