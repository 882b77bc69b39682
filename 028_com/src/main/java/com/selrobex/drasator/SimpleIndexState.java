/*
 * Holds a mapping dictionary, the current selectivity statistics and a future for the next
 * statistics, and hands each back unchanged through the IndexState getters.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

import java.util.concurrent.Future;

public class SimpleIndexState implements IndexState {

    private final MappingDictionary mDict;
    private final SelectivityStatistics mStats;
    private final Future<SelectivityStatistics> mNextStats;

    public SimpleIndexState(final MappingDictionary theDict, final SelectivityStatistics theStats, final Future<SelectivityStatistics> theNextStats) {
        mDict = theDict;
        // A null theStats becomes SelectivityStatistics.empty(); otherwise the state keeps the
        // result of acquire() rather than the argument itself.
        mStats = theStats == null ? SelectivityStatistics.empty() : theStats.acquire();
        mNextStats = theNextStats;
    }

    @Override
    public MappingDictionary getMappings() {
        return mDict;
    }

    @Override
    public SelectivityStatistics getStatistics() {
        return mStats;
    }

    @Override
    public Future<SelectivityStatistics> getFutureStatistics() {
        return mNextStats;
    }
}
