/*
 * Adds what spilling data to disk needs on top of BaseTape: a spilling buffer size, an operation
 * tracker and a reader and writer for data blocks. The reader and writer share the buffer size and
 * the byte order taken from the memory context. The writer also gets the context's maximum
 * spilling file length.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

/**
 * Base tape class which include spilling mechanism of data to the disk
 *
 */
public abstract class BaseSpillingSupportedTape<T extends Collection> extends BaseTape<T> {
    protected final int mSpillingBufferSize;
    protected final OperationTracker mOperationTracker;
    protected final FileReader mDiskDataBlocksReader;
    protected final FileWriter mDiskDataBlocksWriter;

    protected BaseSpillingSupportedTape(final int theSpillingBufferSize,
		                        final MemoryContext theMemoryContext,
		                        final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
		                        final CollectionFactory<T> theCollectionFactory,
		                        final OperationTracker theOperationTracker) {
    	super(theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory);
		// The buffer must hold at least 8 bytes, enough for one long; this is checked only when
		// assertions are enabled.
		assert (theSpillingBufferSize >= 8);

		// Uses the tracker that SpillingUtil.resolveTracker returns for the given one, not the
		// argument itself.
		mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
		mSpillingBufferSize = theSpillingBufferSize;
		// mUseBigEndian is already set, because the super constructor runs before these lines.
		mDiskDataBlocksWriter = new DefaultFileWriter(theSpillingBufferSize, mUseBigEndian, theMemoryContext.getMaxSpillingFileLength());
		mDiskDataBlocksReader = new DefaultFileReader(theSpillingBufferSize, mUseBigEndian);
	}
}
