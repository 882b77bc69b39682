/*
 * Extends the conventional collector of hash-table tape elements with two optional hooks, one for
 * segment headers and one for a spilling consumer; both default to doing nothing, so
 * implementations override only the outputs they produce.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.assembler.SpillingConsumer;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;

public interface AggregatorOutputCollector extends ConventionalOutputCollector<HashTableTapeElementInput> {
    default void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {

    }

    default void collect(SpillingConsumer theSpillingConsumer) {

    }

}
