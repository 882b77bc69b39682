/*
 * Merges several hash-table inputs through the inherited heap, ordering them by partition hash
 * code, then by hash code, then by element data under the comparator given to initSorter. Each
 * input's header holds the hash code as an int at byte offset 8, with the partition hash code
 * right after it; input 0 also holds its record count as a long at offset 16. Inputs whose keys
 * compare equal are ordered by input id and flagged in mSegmentMarkers. Output goes to the
 * aggregator collector either as data records or as a segment summary built from the header.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

public final class HashTableHeapSorter extends BaseHashTableHeapSorter<ConventionalHashTableMultiInputIterator, AggregatorOutputCollector> implements GenericSorterInitiator {
  /**
   * Each side of a comparison has its own factory, so the left and right inputs are not created
   * through the same factory. Both factories get the uniqueness mode and element headers set in
   * the constructor.
   */
  private final HashTableTapeElementInputFactory mLeftTapeElementInputFactory;
  private final HashTableTapeElementInputFactory mRightTapeElementInputFactory;
  private Comparator mComparator;

  public HashTableHeapSorter(final MemoryContext theMemoryContext, final boolean theUniquesMode) {
    super(theMemoryContext, theUniquesMode);
    mLeftTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
    mRightTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
    mLeftTapeElementInputFactory.setUniquenessMode(theUniquesMode);
    mRightTapeElementInputFactory.setUniquenessMode(theUniquesMode);
    mLeftTapeElementInputFactory.setElementHeader(true);
    mRightTapeElementInputFactory.setElementHeader(true);
  }

  @Override
  public void dispose() {
    super.dispose();
    mLeftTapeElementInputFactory.dispose();
    mRightTapeElementInputFactory.dispose();
  }

  @Override
  public void resetTo(final ConventionalHashTableMultiInputIterator theInput, final AggregatorOutputCollector theOutputCollector) {
    super.resetTo(theInput, theOutputCollector);
    mLeftTapeElementInputFactory.reset();
    mRightTapeElementInputFactory.reset();
  }

  @Override
  public void initSorter(final SortOrder theDirection, final Comparator theComparator) {
    mComparator = theComparator;
  }

  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    final TapeElementInput aLeftTapeElementInput = mInput.createInput(theLeftInputId, mLeftTapeElementInputFactory);
    final TapeElementInput aRightTapeElementInput = mInput.createInput(theRightInputId, mRightTapeElementInputFactory);
    // readInt(8L) positions the read at offset 8, and the following readInt continues from there,
    // so the hash code comes before the partition hash code. emitSegment reads the header with the
    // same layout.
    int aLeftHashCode = aLeftTapeElementInput.readInt(8L);
    int aLeftPartitionHashCode = aLeftTapeElementInput.readInt();
    int aRightHashCode = aRightTapeElementInput.readInt(8L);
    int aRightPartitionHashCode = aRightTapeElementInput.readInt();
    // Partition hash codes decide first: left (partition 2, hash 9) sorts before right (partition
    // 3, hash 1) whatever the hash codes are. Element data is compared only when both ints match,
    // and Integer.compare avoids subtraction overflow.
    int aCmpResult = Integer.compare(aLeftPartitionHashCode, aRightPartitionHashCode);
    if (aCmpResult != 0) {
      return aCmpResult;
    }
    aCmpResult = Integer.compare(aLeftHashCode, aRightHashCode);
    if (aCmpResult != 0) {
      return aCmpResult;
    }
    return compareElements(theLeftInputId, theRightInputId);
  }

  @Override
  protected IndexDirection getIndexDirection(final int theNextInputId, final int theHeapInputId) {
    final int aResult = compare(theNextInputId, theHeapInputId);
    if (aResult != 0) {
      return handleDirection(aResult);
    }
    final IndexDirection aIndexDirection = handleDirection(Long.compare(theNextInputId, theHeapInputId));
    if (aIndexDirection == IndexDirection.LEFT) {
      mSegmentMarkers[theNextInputId] = true;
    } else {
      mSegmentMarkers[theHeapInputId] = true;
    }
    return aIndexDirection;
  }

  @Override
  protected void emitInput(final int theInputId) {
    // Emits the first data input, then every later data input the iterator still reports, so one
    // call drains all data records reachable from this input.
    mOutput.collect(mInput.getDataInput(theInputId));
    while (mInput.hasNextDataInput()) {
      mOutput.collect(mInput.getNextDataInput());
    }
  }

  @Override
  protected void emitSegment(final int theInputId, final long theRecordsCount) {
    final TapeElementInput aHeaderInput = mInput.getInput(theInputId);
    final int aHashCode = aHeaderInput.readInt(8L);
    final int aPartitionHashCode = aHeaderInput.readInt();
    mOutput.collectSegment(aHashCode, aPartitionHashCode, theRecordsCount);
  }

  @Override
  protected long getInputRecordsCount(final int theInputId) {
    // Input 0 takes its count from the header long at byte offset 16. Any other input asks its
    // data input for the segment element count.
    if (theInputId == 0) {
      return mInput.getInput(theInputId).readLong(16L);
    }
    return mInput.getDataInput(theInputId).getSegmentElementsCount();
  }

  private int compareElements(final int theLeftInputId, final int theRightInputId) {
    final TapeElementInput aLeftTapeElementInput = mInput.getDataInput(theLeftInputId);
    final TapeElementInput aRightTapeElementInput = mInput.getDataInput(theRightInputId);
    return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
  }
}
