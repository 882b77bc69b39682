/*
 * Supplies an indexed set of aggregation strategies; of wraps an array, using its length as the
 * count and returning its elements by index.
 */
package com.selrobex.memory.structure.impl.aggregator;

public interface AggregationPolicy {

    /**
     * A policy that does not override this reports one strategy.
     */
    default int aggregationStrategiesCount() {
        return 1;
    }

    AggregationStrategy get(int theIndex);

    static AggregationPolicy of(AggregationStrategy[] theStrategies) {
        return new AggregationPolicy() {
            @Override
            public int aggregationStrategiesCount() {
                return theStrategies.length;
            }

            @Override
            public AggregationStrategy get(int theIndex) {
                return theStrategies[theIndex];
            }
        };
    }

}
