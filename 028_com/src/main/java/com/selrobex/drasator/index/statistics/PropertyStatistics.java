/*
 * Exposes statistics per property id, both by lookup and by iteration. The empty() implementation
 * holds no properties, reports size 0 and iterates or visits nothing.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public interface PropertyStatistics extends Iterable<Map.Entry<Long, SinglePropertyStatistics>> {
    SinglePropertyStatistics forProperty(long theProperty);

    void forEach(LongStatisticsConsumer<SinglePropertyStatistics> theConsumer);

    int size();

    static PropertyStatistics empty() {
        return new PropertyStatistics() {

            @Override
            public SinglePropertyStatistics forProperty(long theProperty) {
                // Lookups never return null here: any property id yields a new, empty statistics
                // object, so callers need no null check.
                return new SinglePropertyStatistics(); // empty stats for an empty property
            }

            @Override
            public void forEach(LongStatisticsConsumer<SinglePropertyStatistics> theConsumer) {

            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
                return Collections.emptyIterator();
            }
        };
    }
}
