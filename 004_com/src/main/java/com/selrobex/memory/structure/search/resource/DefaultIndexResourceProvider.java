/*
 * An index resource provider with no resources beyond the file reader. open points the reader at
 * the spilled data file, and dispose does only what close does, which is to release that reader.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

public final class DefaultIndexResourceProvider extends BaseIndexResourceProvider {
    public DefaultIndexResourceProvider(final FileReader theDefaultFileReader,
                                        final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder)
    {
        super(theDefaultFileReader, theDataMemoryBlockChainHolder);
    }

    @Override
    public void dispose() {
        close();
    }
}
