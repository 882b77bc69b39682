/*
 * Builds approximate long multisets from count-median-min sketches, either empty or sized from the
 * sketch capacity in the index metadata.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

interface Sketches {
    static ApproximateLongMultiset createEmpty() {
        return MultiSketch.empty(CountMedianMinSketch::createEmpty);
    }

    static ApproximateLongMultiset createDefault(Metadata options) {
        // The capacity option is read inside the supplier, so it is only looked up when
        // SmallOptimizedMultiset invokes that supplier.
        return new SmallOptimizedMultiset<>(
                () -> MultiSketch.linear(CountMedianMinSketch::createDefault, options.get(IndexOptions.STATISTICS_SKETCH_CAPACITY), 2),
                128
        );
    }
}
