/*
 * Index state that adds index data to the dictionary and statistics kept by SimpleIndexState.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

import java.util.concurrent.Future;

public final class DataIndexState extends SimpleIndexState {
    private final IndexData mData;
    DataIndexState(IndexData theData, MappingDictionary theDict, SelectivityStatistics theStats, Future<SelectivityStatistics> theNextStats) {
        super(theDict, theStats, theNextStats);
        // Keeps the result of acquire rather than the argument itself, so getData returns the
        // acquired data.
        mData = theData.acquire();
    }

    public IndexData getData() {
        return mData;
    }
}
