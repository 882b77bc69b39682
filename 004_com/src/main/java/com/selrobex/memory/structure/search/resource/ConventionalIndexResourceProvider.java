/*
 * A final, concrete conventional index resource provider that adds nothing of its own. It passes
 * the memory context, default file reader, data chain supplier and chain factory straight to the
 * base constructor. As a result, open, close and dispose behave exactly as in the two base
 * classes.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

public final class ConventionalIndexResourceProvider extends BaseConventionalIndexResourceProvider {
    public ConventionalIndexResourceProvider(final MemoryContext theMemoryContext,
                                             final FileReader theDefaultFileReader,
                                             final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                             final MemoryBlockChainFactory theMemoryBlockChainFactory)
    {
        super(theMemoryContext, theDefaultFileReader, theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
    }
}
