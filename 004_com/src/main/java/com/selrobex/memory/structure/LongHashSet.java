/*
 * Declares an id-addressed hash set of raw longs, with partition sizing, put, putIfAbsent,
 * contains, and start/stop bracketing of use.
 */
package com.selrobex.memory.structure;

import java.io.IOException;

public interface LongHashSet extends Collection {

  int getId();

  int createLongHashSet();

  void calculatePartitionCount(int thePartitionCount);

  void put(long theLongValue) throws IOException;

  boolean putIfAbsent(long theLongValue) throws IOException;

  boolean contains(long theLongValue);

  void gotoLongHashSet(int theLongHashSetId);

  void start();

  void stop();

  void reset(int theLongHashSetId);

  void dispose(int theLongHashSetId);
}
