/*
 * Maps an index to a byte address by multiplying it by 2^mSlotSizeBitPosition. The bit position
 * must match the slot size, as 3 matches 8.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.util.Utilities;

public abstract class BasePower2SlotSorter<S> extends BaseQuickSorter<S> {

	protected final int mSlotSizeBitPosition;

	public BasePower2SlotSorter(final int theSlotSize, final int theSlotSizeBitPosition) {
		super(theSlotSize);
		mSlotSizeBitPosition = theSlotSizeBitPosition;
	}

	@Override
	protected long addressOfIndex(final long theIndex) {
	    return Utilities.multiplyLongPowerOfTwoAsLong(theIndex, mSlotSizeBitPosition);
	}
}
