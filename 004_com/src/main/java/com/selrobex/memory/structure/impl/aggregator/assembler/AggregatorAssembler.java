/*
 * Defines the contract for aggregation assemblers. They step over a
 * ConventionalSegmentedTapeIterator and feed an AggregatorOutputCollector. They are configured
 * with a functor and the byte position of the value it folds, a policy, and a flag that keeps only
 * unique keys.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.structure.Assembler;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

public interface AggregatorAssembler
        extends Assembler<ConventionalSegmentedTapeIterator, AggregatorOutputCollector> {

    public void setFunctor(Functor aFunctor, long aValuePosition);

    public void setAggregationPolicy(AggregationPolicy aAggregationPolicy);

    public void aggregateUniqueKeys(boolean aAggregateUniqueKeys);
}
