package com.selrobex.memory.structure.iterator;

/**
 * Hash table tape iterator over several segments. nextSegment advances, and recordsCount
 * accumulates across every segment visited so far.
 */
public interface ConventionalSegmentedTapeIterator extends ConventionalHashTableTapeIterator {
  /**
   * Partition hash code
   *
   * @return partition hash code
   */
  int partitionHashCode();

  /**
   * Returns current record hash code
   *
   * @return current record hash code
   */
  int currentHashCode();

  /**
   * The count of records in all segments up to now
   *
   * @return the count of records up to now
   */
  long recordsCount();

  /**
   * Move to next segment
   *
   * @return true if next segment exists
   */
  boolean nextSegment();

  /**
   * Reset only current segment
   */
  default void resetSegment() {
    // Optional; implementations that cannot reset a single segment keep this throwing.
    throw new UnsupportedOperationException("unsupported");
  }

  /**
   * Set uniqueness mode
   *
   * @param theKeyUniqueness flag
   */
  default void setUniquenessMode(boolean theKeyUniqueness) {
    // Also optional; callers must expect UnsupportedOperationException.
    throw new UnsupportedOperationException("unsupported");
  }
}
