package com.selrobex.memory.structure.search;

import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

/**
 * A class that helps with searching in memory indexes
 */
public class SearchUtils {

    /**
     * Value returned by the binary search if value does not exist in index
     */
    public static final int SEARCH_RESULT_NOT_FOUND = Utilities.DUMMY_INDEX;
    /**
     * Value returned by the binary search if element is after the value checked
     */
    public static final int SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE = SEARCH_RESULT_NOT_FOUND - 1;

    /**
     * LEFT moves toward lower slot numbers. An exact match also goes LEFT, so the search keeps
     * looking for an earlier equal slot.
     */
    public enum IndexDirection {
        LEFT,
        RIGHT
    }

    /**
     * Perform binary search to find requested element in sorted array
     * As the same time method returns the next slot closest to the found one.
     * If the searched element is equal then the search moves left to find the first occurrence.
     * Additionally it is possible to specify if should {@link #SEARCH_RESULT_NOT_FOUND}
     * be returned or last slot.
     *
     * @param theStartSlotNumber             start slot from where binary search will be performed
     * @param theSlotCount                   slot count
     * @param theOnlyEquals                  if true and found value is not equal then return not found
     * @param theReturnIfOutOfRange          if true then will return value even if overlaps check
     * @param theDirection                   direction of ordering in index
     * @param theSlotComparator comparator over slots
     * @return slot number if found closest index. If nothing is found then {@link #SEARCH_RESULT_NOT_FOUND}.
     * If closest value is left in slot number then {@link #SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE} is returned
     */
    public static long binarySearch(long theStartSlotNumber,
                                    long theSlotCount,
                                    boolean theOnlyEquals,
                                    boolean theReturnIfOutOfRange,
                                    SortOrder theDirection,
                                    SlotComparator theSlotComparator) {
        // An empty or negative count has no slot to compare, so nothing is read.
        if (theSlotCount <= 0) {
            return SEARCH_RESULT_NOT_FOUND;
        }
        long aLeftBoundarySlot = theStartSlotNumber;
        // The right boundary is always the last slot, theSlotCount - 1, whatever the start slot
        // is.
        long aRightBoundarySlot = theSlotCount - 1;

        long aSlotNumber = middle(aLeftBoundarySlot, aRightBoundarySlot);
        // Each pass narrows [left, right]. The loop ends only when the probe reaches the boundary
        // on the side it would move toward.
        while (true) {
            int aResult = theSlotComparator.compare(aSlotNumber);
            IndexDirection aDirection = getIndexDirection(theDirection, aResult);

            if (aDirection == IndexDirection.RIGHT) {
                if (aSlotNumber == aRightBoundarySlot) {
                    // Still moving right at the last slot means the value sorts after every slot.
                    if (aRightBoundarySlot == theSlotCount - 1 && aResult != 0) {
                        return SEARCH_RESULT_NOT_FOUND;
                    }
                    return getSlotResult(theStartSlotNumber, aSlotNumber, aResult, theOnlyEquals, theReturnIfOutOfRange, aDirection);
                }
                aLeftBoundarySlot = aSlotNumber + 1;
                aSlotNumber = nextRightIndex(aRightBoundarySlot, aSlotNumber);
            } else {
                // Reaching the left boundary while moving left makes this the first slot that is
                // equal to the value or sorts after it.
                if (aSlotNumber == aLeftBoundarySlot) {
                    return getSlotResult(theStartSlotNumber, aSlotNumber, aResult, theOnlyEquals, theReturnIfOutOfRange, aDirection);
                }
                // The boundary is the current slot, not slot - 1, because this slot may be the
                // first equal or closest following one.
                aRightBoundarySlot = aSlotNumber;
                aSlotNumber = nextLeftIndex(aLeftBoundarySlot, aSlotNumber);
            }
        }
    }

    /**
     * Find next direction where search should follow.
     * If values are equal then find left index to find first occurrence
     *
     * @param theDirection search order direction
     * @param theResult    this is the result of current comparator evaluation
     * @return search direction
     */
    public static IndexDirection getIndexDirection(SortOrder theDirection, int theResult) {
        if (theResult == 0) {
            return IndexDirection.LEFT;
        }
        return theDirection == SortOrder.ASC
                ? theResult < 0
                ? IndexDirection.LEFT : IndexDirection.RIGHT
                : theResult < 0
                ? IndexDirection.RIGHT : IndexDirection.LEFT;
    }

    /**
     * Calculate middle index for given boundaries
     *
     * @param theIndex1 left boundary index
     * @param theIndex2 right boundary index
     * @return (left + right) / 2
     */
    public static long middle(long theIndex1, long theIndex2) {
        // Integer division rounds down, so middle(2, 7) = 4.
        return (theIndex1 + theIndex2) / 2;
    }

    /**
     * Calculate next left index
     *
     * @param theLeftBoundary left boundary
     * @param theHeapIndexId  current index
     * @return next index
     */
    public static long nextLeftIndex(long theLeftBoundary, long theHeapIndexId) {
        // With left 0 and current 3 this gives middle(0, 3) = 1. With left 2 and current 3 it
        // gives 2 directly.
        return theHeapIndexId - 1 != theLeftBoundary
                ? middle(theLeftBoundary, theHeapIndexId)
                : theLeftBoundary;
    }

    /**
     * Calculate next right index
     *
     * @param theRightBoundary right boundary
     * @param theHeapIndexId   current index
     * @return next index
     */
    public static long nextRightIndex(long theRightBoundary, long theHeapIndexId) {
        // With right 7 and current 4 this gives middle(7, 4) = 5. The adjacent case must return
        // the boundary: middle(5, 4) = 4 would leave the probe in place.
        return theHeapIndexId + 1 != theRightBoundary
                ? middle(theRightBoundary, theHeapIndexId)
                : theRightBoundary;
    }

    /**
     * Maps the slot where the search stopped to a result. If out-of-range results are allowed, or
     * the slot is not the start slot, the slot is returned unless only equal matches are wanted.
     */
    public static long getSlotResult(long theStartSlotNumber,
                                     long theSlotNumber,
                                     int theResult,
                                     boolean theOnlyEquals,
                                     boolean theReturnIfOutOfRange,
                                     IndexDirection aDirection) {
        if (theReturnIfOutOfRange || theSlotNumber != theStartSlotNumber) {
            return theOnlyEquals && theResult != 0 ? SEARCH_RESULT_NOT_FOUND : theSlotNumber;
        }
        // at the start slot: just check that value matches
        if (theSlotNumber == 0 && theResult != 0) {
            // At slot 0 with no match, a value beyond it gives not found and a value before it
            // gives the left-range marker.
            return aDirection == IndexDirection.RIGHT
                    ? SEARCH_RESULT_NOT_FOUND : SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE;
        }
        // At any other start slot only an exact match returns the slot; otherwise the left-range
        // marker is returned whichever way the search moved.
        return theResult == 0 ? theSlotNumber : SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE;
    }

}
