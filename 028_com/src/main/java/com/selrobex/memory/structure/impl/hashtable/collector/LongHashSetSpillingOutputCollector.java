package com.selrobex.memory.structure.impl.hashtable.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * long hash set {@link LongOutputCollector} implementation that is responsible for spilling keys to the disk
 */
public final class LongHashSetSpillingOutputCollector implements LongOutputCollector {
  /**
   * writer to the index file
   */
  private final FileWriter mIndexWriter;

  /**
   * Spilled bytes count
   */
  private final MutableLong mSpilledBytesCount;

  /**
   * Spilled keys count
   */
  private final MutableLong mPartitionSpilledElementsCount;

  /**
   * internal operations tracker used to track disk operations
   */
  private final OperationTracker mOperationTracker;

  /**
   * Keys are written as raw 8-byte longs with no segment header.
   */
  public LongHashSetSpillingOutputCollector(final FileWriter theIndexWriter, final MutableLong theSpilledBytesCount, final MutableLong thePartitionSpilledElementsCount,
                                            final OperationTracker theOperationTracker) {
    mIndexWriter = theIndexWriter;
    mSpilledBytesCount = theSpilledBytesCount;
    mPartitionSpilledElementsCount = thePartitionSpilledElementsCount;
    mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
  }

  @Override
  public void collect(final long theLongValue) {
    try {
      mIndexWriter.writeLong(theLongValue);
      // Reached only after a successful write. On IOException, which is rethrown unchecked,
      // neither counter changes.
      mOperationTracker.onSpilling(8L);
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
    mPartitionSpilledElementsCount.increment();
    // For example, 3 keys give 24 bytes.
    mSpilledBytesCount.add(8L);
  }
}
