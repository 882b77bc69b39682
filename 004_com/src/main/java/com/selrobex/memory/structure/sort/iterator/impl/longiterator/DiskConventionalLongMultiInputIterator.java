/*
 * Adds a cached long sort key to the generic disk iterator: each successful next advances the
 * underlying input, then reads one long at the configured offset inside the current element and
 * keeps it for longValue.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.GenericDiskMultiInputIterator;

public final class DiskConventionalLongMultiInputIterator extends GenericDiskMultiInputIterator implements ConventionalLongOptimizedMultiInputIterator {

	/**
	 * Byte offset of the key inside each element; it is zero until setComparableLongOffset is
	 * called, so it must be set before iterating for the key to come from the intended place.
	 */
	private long mLongValueOffset;
	private long mLongValue;

	public DiskConventionalLongMultiInputIterator(final MemoryBlockChainFactory theFactory, final FileReader theDiskInput, final MemoryContext theMemoryContext) {
		super(theFactory, theDiskInput, theMemoryContext);
	}

	@Override
	public boolean next(final int theInputId) {
		if (!super.next(theInputId)) {
			return false;
		}
		final TapeElementInput aTapeElementInput = getInput(theInputId);
		mLongValue = aTapeElementInput.readLong(mLongValueOffset);
		return true;
	}

	@Override
	public void setComparableLongOffset(final long theOffset) {
		mLongValueOffset = theOffset;
	}

	@Override
	public long longValue(final int theInputId, final int theOffset) {
		return mLongValue;
	}
}
