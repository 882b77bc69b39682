package com.selrobex.memory.structure.search;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

/**
 * Binary search over slot numbers in which the subclass compare(long) gives the order. The sort
 * order must be set through initSortOrder, because a null direction is handled like descending.
 */
public abstract class BaseBinarySearcher implements Disposable {
  /**
   * When search reaches this result it means we couldn't found a target element.
   */
  public static final int SEARCH_RESULT_NOT_FOUND = Utilities.DUMMY_INDEX;

  /**
   * Returned when the element was not found at the start slot and is "supposed" to be
   * located on the left side of it.
   */
  public static final int SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE = SEARCH_RESULT_NOT_FOUND - 1;

  private SortOrder mDirection;

  protected final SlotComparator mBinarySlotComparator;

  protected BinaryIndex mIndex;

  /**
   * The method reference dispatches to the subclass compare at search time, not at construction.
   */
  protected BaseBinarySearcher() {
    mBinarySlotComparator = this::compare;
  }

  protected abstract int compare(long theSlotNumber);

  /**
   * Initializes the searcher to use an index.
   * @param theIndex - The index to use in the search
   */
  public void init(BinaryIndex theIndex) {
    // The index is opened here, but only close() closes it, and only dispose() marks this searcher
    // released.
    mIndex = theIndex;
    mIndex.open();

    Disposables.markCreated(this);
  }

  /**
   * Closes and releases the binary index used by this searcher.
   */
  public void close() {
    // Safe to call repeatedly: a second call finds a null index and does nothing.
    if (mIndex != null) {
      mIndex.close();
    }
    mIndex = null;
  }

  protected final void initSortOrder(SortOrder theDirection) {
    mDirection = theDirection;
  }

  @Override
  public void dispose() {
    Disposables.markReleased(this);

    close();

    mDirection = null;
  }

  /**
   * Looks for the given element at the specified slot of the binary array. If the result comes before the provided
   * start slot, i.e., in the left slot, the result is returned
   * @param theStartSlotNumber the slot where the search begins
   * @param theSlotCount the exclusive index where the search ends
   * @param theReturnIfOutOfRange whether or not to return the first not matching slot when it is not on
   * the specified range
   * @return the slot
   */
  protected final long binarySearch(long theStartSlotNumber, long theSlotCount, boolean theReturnIfOutOfRange,
                                    SlotComparator theSlotComparator) {
    return binarySearch(theStartSlotNumber, theSlotCount, false, theReturnIfOutOfRange, theSlotComparator);
  }

  /**
   * Looks for the given element at the specified slot of the binary array. If the result comes before the provided
   * start slot, i.e., in the left slot, the result is returned
   * @param theStartSlotNumber the slot where the search begins
   * @param theSlotCount the exclusive index where the search ends
   * @param theOnlyEquals only returns slots where the equals comparison returned 0
   * @param theReturnIfOutOfRange whether or not to return the first not matching slot when it is not on
   * the specified range
   * @return the slot
   */
  protected final long binarySearch(final long theStartSlotNumber,
                                    final long theSlotCount,
                                    final boolean theOnlyEquals,
                                    final boolean theReturnIfOutOfRange,
                                    SlotComparator theSlotComparator) {

    // An empty or negative range returns NOT_FOUND without calling the comparator.
    if (theSlotCount <= 0) {
      return SEARCH_RESULT_NOT_FOUND;
    }
    // Both boundaries are inclusive. theStartSlotNumber is not checked against theSlotCount.
    long aLeftBoundarySlot = theStartSlotNumber;
    long aRightBoundarySlot = theSlotCount - 1;
    long aSlotNumber = middle(aLeftBoundarySlot, aRightBoundarySlot);

    for ( ; ; ) {
      int aResult = theSlotComparator.compare(aSlotNumber);
      // This finds the lowest slot that is not RIGHT, that is, the first slot whose element does
      // not sort before the pivot. Equality goes LEFT, so among duplicates the leftmost one is
      // reached.
      IndexDirection aDirection = getIndexDirection(aResult);

      if (aDirection == IndexDirection.RIGHT) {
        if (aSlotNumber == aRightBoundarySlot) {
          // The pivot sorts after the last slot of the whole range, so there is no position to
          // return.
          if (aRightBoundarySlot == theSlotCount - 1 && aResult != 0) {

            return SEARCH_RESULT_NOT_FOUND;
          }
          return getSlotResult(theStartSlotNumber, aSlotNumber, aResult, theOnlyEquals, theReturnIfOutOfRange, aDirection);
        }
        // The current slot sorts before the pivot, so the left boundary moves past it.
        aLeftBoundarySlot = aSlotNumber + 1;
        aSlotNumber = nextRightIndex(aRightBoundarySlot, aSlotNumber);
      } else {
        // The lowest remaining candidate is LEFT, so it is the answer.
        if (aSlotNumber == aLeftBoundarySlot) {
          return getSlotResult(theStartSlotNumber, aSlotNumber, aResult, theOnlyEquals, theReturnIfOutOfRange, aDirection);
        }
        // The right boundary keeps the current slot, inclusive, because it may still be the
        // answer.
        aRightBoundarySlot = aSlotNumber;
        aSlotNumber = nextLeftIndex(aLeftBoundarySlot, aSlotNumber);
      }
    }
  }

  /**
   * Away from the start slot, or when out-of-range results are allowed, the slot itself is
   * returned. When the result lands on the start slot and is not equal, it is reported as
   * ELEMENT_IN_LEFT_RANGE. At slot 0 a RIGHT direction gives NOT_FOUND instead.
   */
  private long getSlotResult(long theStartSlotNumber, long theSlotNumber, int theResult, boolean theOnlyEquals,
                             boolean theReturnIfOutOfRange, IndexDirection aDirection) {
    if (theReturnIfOutOfRange || theSlotNumber != theStartSlotNumber) {
      return (theOnlyEquals && theResult != 0) ? SEARCH_RESULT_NOT_FOUND : theSlotNumber;
    }
    if (theSlotNumber == 0 && theResult != 0) {
      return aDirection == IndexDirection.RIGHT ? SEARCH_RESULT_NOT_FOUND : SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE;
    }
    return theResult == 0 ? theSlotNumber : SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE;
  }

  private IndexDirection getIndexDirection(int theResult) {
    if (theResult == 0) {
      return IndexDirection.LEFT;
    }
    // Results are from compare(pivot, slot). In ascending order a negative result means the pivot
    // comes first, so the search goes LEFT. Any order other than ASC is inverted.
    return mDirection == SortOrder.ASC ? (theResult < 0 ? IndexDirection.LEFT : IndexDirection.RIGHT) :
                                         (theResult < 0 ? IndexDirection.RIGHT : IndexDirection.LEFT);
  }

  /**
   * Floors for non-negative indices. Example: middle(2, 5) = 3.
   */
  private long middle(final long theIndex1, final long theIndex2) {
    return (theIndex1 + theIndex2) / 2;
  }

  /**
   * Jumps straight to the boundary when it is adjacent. Example: left 0 and slot 1 give 0, while
   * left 0 and slot 6 give 3.
   */
  private long nextLeftIndex(final long theLeftBoundary, final long theHeapIndexId) {
    return theHeapIndexId - 1 != theLeftBoundary
           ? middle(theLeftBoundary, theHeapIndexId)
           : theLeftBoundary;
  }

  /**
   * Example: right 4 and slot 3 give 4, while right 7 and slot 3 give 5.
   */
  private long nextRightIndex(final long theRightBoundary, final long theHeapIndexId) {
    return theHeapIndexId + 1 != theRightBoundary
           ? middle(theRightBoundary, theHeapIndexId)
           : theRightBoundary;
  }

  enum IndexDirection {
    LEFT,
    RIGHT
  }
}
