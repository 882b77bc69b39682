/*
 * Appends each tape element to an aggregator result storage instead of a file; segment
 * notifications fall to the interface default here, and subclasses may record them.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.structure.impl.aggregator.AggregatorResultStorage;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class StorageOutputCollector implements AggregatorOutputCollector {
    protected final AggregatorResultStorage mStorage;

    public StorageOutputCollector(AggregatorResultStorage theStorage) {
        mStorage = theStorage;
    }



    @Override
    public void collect(HashTableTapeElementInput theTapeElementInput) {
        try {
            mStorage.append(theTapeElementInput);
        } catch (IOException theE) {
            // The checked IOException is rethrown unchecked because collect declares no checked
            // exceptions.
            throw Utilities.rethrow(theE);
        }
    }
}
