/*
 * Quicksort base for slots read through a byte-level accessor over a memory block chain;
 * subclasses choose the comparator type. initSorter sets direction and comparator before sorting,
 * and longValue lets one slot carry several long keys.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.ByteAccessorSourceAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

public abstract class BaseMultipleLongBaseQuickSorter<COMPARATOR> extends BaseQuickSorter<MemoryBlockChainByteReaderWriter> {

	protected COMPARATOR mComparator;

	public BaseMultipleLongBaseQuickSorter(final int theSlotSize) {
		super(theSlotSize);
	}

	@Override
	protected SourceAccessor<MemoryBlockChainByteReaderWriter> createAccessor() {
		return new ByteAccessorSourceAccessor(slotSize());
	}
	
	public void initSorter(final SortOrder theDirection, final COMPARATOR theLongComparator) {
		setDirection(theDirection);

		mComparator = theLongComparator;
	}

	/**
	 * theOffset counts bytes from the slot start; offset 8 reads the slot's second long.
	 */
	protected long longValue(final long theIndex, final int theOffset) {
	    final long aAddress = addressOfIndex(theIndex);
        return mSourceAccessor.readLong(aAddress + theOffset);
    }
}
