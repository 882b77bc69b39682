/*
 * Narrows the aggregator so its default tape iterator has the conventional hash table iterator
 * type.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;

public interface ConventionalAggregator extends Aggregator {

  @Override
  ConventionalHashTableTapeIterator getTapeIterator();
}
