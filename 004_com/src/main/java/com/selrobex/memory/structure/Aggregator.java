/*
 * Declares an aggregation collection whose instances are addressed by integer id. createAggregator
 * returns an id, and gotoAggregator, reset and dispose take one. A caller sets a functor with its
 * long value, a comparator and a partition count, feeds serialized elements through put, and reads
 * the results back through a tape iterator.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;

import java.io.IOException;

public interface Aggregator extends Collection {

  int getId();

  int createAggregator();

  void setFunctor(Functor theFunctor, long theFunctorValue);

  void setComparator(Comparator theComparator);

  void calculateDefaultPartitionCount(int thePartitionCount);

  void put(ByteReader theByteReader) throws IOException;

  /**
   * The no-argument form is the single-pass case and delegates with theProduceTwice set to false.
   */
  default TapeIterator getTapeIterator() {
    return getTapeIterator(false);
  }

  TapeIterator getTapeIterator(boolean theProduceTwice);

  void aggregateUniqueKeys(boolean theIsAggregateUniqueKeys);

  /**
   * Implementations that do not override this throw UnsupportedOperationException, so callers may
   * set a secondary policy only on implementations known to support it.
   */
  default void setSecondaryAggregationPolicy(AggregationPolicy theAggregationPolicy) {
    throw new UnsupportedOperationException("unsupported");
  }

  void gotoAggregator(int theAggregatorId);

  void reset(int theAggregatorId);

  void dispose(int theAggregatorId);
}
