/*
 * Declares an id-addressed FIFO-style queue of longs with peek, poll and a long size.
 */
package com.selrobex.memory.structure;

public interface LongQueue extends Collection {

  int createQueue();

  void add(long theLongValue);

  long peek();

  long poll();

  void gotoQueue(int theQueueId);

  void reset(int theQueueId);

  long size();
}
