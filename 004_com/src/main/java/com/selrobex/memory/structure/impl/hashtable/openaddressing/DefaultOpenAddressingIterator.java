/*
 * Visits the used slots of a table in ascending slot order. Each hasNext() scans forward from the
 * slot after the current one and stops on the next used slot, so hasNext() moves the position and
 * slotAddress() then gives the address of that slot. Once no used slot remains, the position is
 * set to Integer.MIN_VALUE, and reset() is what restores the start position.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;
import com.selrobex.memory.util.Utilities;

class DefaultOpenAddressingIterator implements OpenAddressingIterator {

    /**
     * Holds the index of the last used slot found by hasNext().
     */
    int mCurrentSlot;

    private final BaseOpenAddressingTable mTableBase;

    public DefaultOpenAddressingIterator(final BaseOpenAddressingTable theTableBase) {
        mTableBase = theTableBase;
        reset();
    }

    @Override
    public final void reset() {
        mCurrentSlot = Utilities.DUMMY_INDEX;
    }

    @Override
    public final boolean hasNext() {
        mTableBase.checkTableInitiated();

        if (checkNext()) {
            return true;
        }

        // This marks the iterator as exhausted; reset() brings it back to the start.
        mCurrentSlot = Integer.MIN_VALUE;
        return false;
    }

    @Override
    public final int slotAddress() {
        return mTableBase.slotBase(mTableBase.baseTableAddress(), mCurrentSlot);
    }

    private boolean checkNext() {
        int capacity = mTableBase.getTableCapacity();

        // The scan stops at the table capacity and does not wrap, so each used slot is visited
        // once per pass.
        for (int slot = mCurrentSlot + 1; slot < capacity; slot++) {
            if (mTableBase.isSlotUsed(slot)) {
                mCurrentSlot = slot;

                return true;
            }
        }

        return false;
    }
}
