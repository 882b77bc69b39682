package com.selrobex.memory.structure.search;

/**
 * Compares the search target with the element in one slot. The implementations shown return a
 * negative value when the target is smaller.
 */
public interface SlotComparator {

    /**
     * Compares source element with one located at theSlotNumber
     *
     * @param theSlotNumber bucket position
     * @return result of comparison
     */
    int compare(long theSlotNumber);
}
