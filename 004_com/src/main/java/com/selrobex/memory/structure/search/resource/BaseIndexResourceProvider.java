/*
 * Holds a file reader and a supplier of the data memory block chain, and on open points the reader
 * at that chain's spilled file. The supplier is queried on every open, so the reader follows
 * whichever chain it returns at that moment rather than one fixed at construction. close passes
 * the reader to SpillingUtil.close, and subclasses decide what dispose adds.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

abstract class BaseIndexResourceProvider implements IndexResourceProvider {
    protected final FileReader mDefaultFileReader;

    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;

    BaseIndexResourceProvider(final FileReader theDefaultFileReader,
                              final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder)
    {
        mDefaultFileReader = theDefaultFileReader;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
    }

    @Override
    public void open() {
        try {
            mDefaultFileReader.setInput(mDataMemoryBlockChainHolder.get()
                                                                   .getSpilledFile());
        }
        catch (final IOException theE) {
            // open declares no checked exception, so an IOException from setInput goes to
            // Utilities.rethrow and its result is thrown.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void close() {
        SpillingUtil.close(mDefaultFileReader);
    }
}
