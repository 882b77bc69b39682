package com.selrobex.drasator.index.statistics;

import java.util.Collection;

/**
 * Collects characteristic sets to be added into the registered collector.
 *
 */
public interface CharacteristicSetsBuilder<CS extends CharacteristicSet> extends StatisticsComputation<Collection<CS>> {
    /**
     * @return number of processed quads
     */
    long getProcessedQuads();
}
