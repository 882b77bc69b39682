/*
 * Writes hash table segments to disk as two streams: segment records go to the index file here,
 * while segment and element data go through an inner SpillingDiskOutputCollector to the data file.
 * mSegmentAddress tracks the data offset, so each index record points to where its segment begins.
 * reset puts the offset back to zero for a new output.
 */
package com.selrobex.memory.structure.impl.hashtable.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SpillingDiskOutputCollector;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Special {@link AggregatorOutputCollector} implementation that is responsible for spilling Hash tables to the disk
 */
public final class HashTableSpillingOutputCollector implements AggregatorOutputCollector {
  /**
   * writer to the index file
   */
  private final FileWriter mIndexWriter;

  /**
   * Internal {@link AggregatorOutputCollector}
   */
  private final AggregatorOutputCollector mAggregatorOutputCollector;

  /**
   * current absolute start address of the segment
   */
  private long mSegmentAddress;

  /**
   * internal operations tracker used to track disk operations
   */
  private final OperationTracker mOperationTracker;

  /**
   * Spilled segments count
   */
  private final MutableLong mPartitionSpilledElementsCount;

  public HashTableSpillingOutputCollector(final FileWriter theIndexWriter, final FileWriter theDataWriter, final MutableLong theSpilledBytesCount,
                                          final MutableLong thePartitionSpilledElementsCount,
                                          final OperationTracker theOperationTracker) {
    mIndexWriter = theIndexWriter;
    mPartitionSpilledElementsCount = thePartitionSpilledElementsCount;
    // This collector's own tracker goes through SpillingUtil.resolveTracker, while the inner
    // collector gets the tracker as passed.
    mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);

    mAggregatorOutputCollector = new SpillingDiskOutputCollector(theDataWriter, theSpilledBytesCount, theOperationTracker);
  }

  @Override
  public void collectSegment(final int theHashCode, final int thePartitionHashCode, final long theRecordsCount) {
    try {
      // The index record is 24 bytes: segment start offset (8), hash code (4), partition hash code
      // (4) and records count (8). The offset is written before it is advanced, so it is the sum
      // of earlier advances.
      mIndexWriter.writeLong(mSegmentAddress);
      mIndexWriter.writeInt(theHashCode);
      mIndexWriter.writeInt(thePartitionHashCode);
      mIndexWriter.writeLong(theRecordsCount);
    } catch (IOException theE) {
      // IOException is rethrown through Utilities.rethrow, so no checked exception is declared,
      // and the inner collector is not called after a failed index write.
      throw Utilities.rethrow(theE);
    }
    mAggregatorOutputCollector.collectSegment(theHashCode, thePartitionHashCode, theRecordsCount);

    // Each segment adds 16 bytes to the data offset and to the tracker, and counts once in the
    // partition spilled count.
    mSegmentAddress += 16L;

    mOperationTracker.onSpilling(16L);
    mPartitionSpilledElementsCount.increment();
  }

  @Override
  public void collect(final HashTableTapeElementInput theTapeElementInput) {
    mAggregatorOutputCollector.collect(theTapeElementInput);

    // Each element advances the offset by its length plus 8; an element of length 20 moves it by
    // 28.
    final long aWrittenBytes = theTapeElementInput.length() + 8L;

    mSegmentAddress += aWrittenBytes;

    mOperationTracker.onSpilling(aWrittenBytes);
  }

  @Override
  public void reset() {
    mSegmentAddress = 0L;
  }
}
