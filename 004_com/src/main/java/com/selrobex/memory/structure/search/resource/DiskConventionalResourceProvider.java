/*
 * Reads data elements through the shared file reader, which open points at the spilled data file.
 * An element is reached either directly by its address or indirectly through a binary index. In
 * the indirect case, the long stored at the given position of the index source is taken as the
 * address. Both paths end in the tape input factory's spilling input, built over
 * mDefaultFileReader.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public final class DiskConventionalResourceProvider extends BaseConventionalIndexResourceProvider
    implements ConventionalResourceProvider
{
    public DiskConventionalResourceProvider(final MemoryContext theMemoryContext,
                                            final FileReader theDefaultFileReader,
                                            final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                            final MemoryBlockChainFactory theMemoryBlockChainFactory)
    {
        super(theMemoryContext, theDefaultFileReader, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory);
    }

    @Override
    public TapeElementInput getDataInput(final BinaryIndex theIndex, final long thePosition) {
        try {
            // Seeking moves the index source itself, so any other user of that index sees its
            // position changed after this call.
            theIndex.getSource().setPosition(thePosition);
            return getDataInput(theIndex.getSource().readLong());
        }
        catch (final IOException theE) {
            // The interface method declares no checked exception, so an IOException from seeking
            // or reading the index goes to Utilities.rethrow.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public TapeElementInput getDataInput(final long theAddress) {
        return mTapeElementInputFactory.createSpillingInput(mDefaultFileReader, theAddress);
    }
}
