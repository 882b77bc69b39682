/*
 * Exposes the addressing area's spilled file as a BinaryIndex. open points the file reader at that
 * file, and getSource hands out the same reader. slotsCount asks the supplied block chain for its
 * element count on every call, and close releases the reader.
 */
package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Disk index for long addressing
 *
 */
public final class DiskIndex implements BinaryIndex {

    private final DataArea mAddressingArea;
    private final FileReader mFileReader;
    private final Supplier<MemoryBlockChain> mBlockChainObjectSupplier;

    public DiskIndex(FileReader theIndexFileReader, DataArea theAddressingArea, Supplier<MemoryBlockChain> theBlockChainObjectSupplier) {
        mFileReader = theIndexFileReader;
        mAddressingArea = theAddressingArea;
        mBlockChainObjectSupplier = theBlockChainObjectSupplier;
    }

    @Override
    public void open() {
        // When nothing has been spilled, open returns early and leaves the reader's input
        // untouched.
        if (mAddressingArea.get().getSpilledFile() == null) {
            return;
        }

        try {
            mFileReader.setInput(mAddressingArea.get().getSpilledFile());
        } catch (IOException theE) {
            // open declares no checked exception, so the IOException is passed through
            // Utilities.rethrow.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long slotsCount() {
        // The supplier is queried on each call, so the count follows the chain's current state.
        return mBlockChainObjectSupplier.get().getTotalElementsCount();
    }

    @Override
    public ByteReader getSource() {
        return mFileReader;
    }

    @Override
    public void close() {
        SpillingUtil.close(mFileReader);
    }
}
