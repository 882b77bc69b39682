/*
 * Fixes slot addressing to a power of two: addressOfIndex multiplies the index by
 * 2^mSlotSizeBitPosition, so with bit position 4, index 3 maps to address 48.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.util.Utilities;

public abstract class BaseMultipleLongPower2BaseQuickSorter<COMPARATOR> extends BaseMultipleLongBaseQuickSorter<COMPARATOR> {

    private final int mSlotSizeBitPosition;

	public BaseMultipleLongPower2BaseQuickSorter(final int theSlotSize, final int theSlotSizeBitPosition) {
		super(theSlotSize);

		mSlotSizeBitPosition = theSlotSizeBitPosition;
	}

	@Override
	protected long addressOfIndex(final long theIndex) {
	    return Utilities.multiplyLongPowerOfTwoAsLong(theIndex, mSlotSizeBitPosition);
	}
}
