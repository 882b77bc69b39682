/*
 * Adds a tape-element input factory to the base index resource provider, so subclasses can build
 * inputs that read through the shared file reader. The constructor passes the reader and the data
 * chain supplier up to the base class. It then builds a DefaultTapeElementInputFactory from the
 * memory context and the chain factory. dispose first closes the reader, as close() does, and then
 * disposes the factory.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;

import java.util.function.Supplier;

abstract class BaseConventionalIndexResourceProvider extends BaseIndexResourceProvider {
    protected final TapeElementInputFactory mTapeElementInputFactory;

    public BaseConventionalIndexResourceProvider(final MemoryContext theMemoryContext,
                                                 final FileReader theDefaultFileReader,
                                                 final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                                 final MemoryBlockChainFactory theMemoryBlockChainFactory)
    {
        super(theDefaultFileReader, theDataMemoryBlockChainHolder);
        // Each provider builds its own factory, and its dispose is the one that releases it.
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);
    }

    @Override
    public void dispose() {
        close();

        mTapeElementInputFactory.dispose();
    }
}
