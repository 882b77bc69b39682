/*
 * Binary-searches a sorted index whose slots are 8 bytes each, comparing a pivot with the element
 * each slot points to. The pivot is either a ByteReader, compared with the Comparator from
 * initSorter, or a typed object, compared with a java.util.Comparator after an ObjectReader turns
 * the slot's data into an object. Subclasses supply getDataInput to map a slot's byte position to
 * the element's input. Before searching, init must open an index and initSorter must set the sort
 * order, because the base search reads both.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;
import com.selrobex.memory.util.Utilities;

public abstract class ConventionalBinarySearcher extends BaseBinarySearcher implements GenericSorterInitiator {
  private final TapeElementInputFactory mTapeElementInputFactory;
  private final boolean mUseBigEndian;
  private final SlotComparator mObjectSlotComparator;

  protected TapeElementInput mPivot;
  protected Comparator         mComparator;
  protected java.util.Comparator mObjectComparator;

  private ObjectReader mObjectReader;
  private Object        mElement;

  protected ConventionalBinarySearcher(MemoryContext theMemoryContext) {
    mUseBigEndian = theMemoryContext.isUseBigEndian();
    mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    // A second comparator reference lets the object search reuse the base binarySearch loop while
    // mBinarySlotComparator stays on the byte-based compare.
    mObjectSlotComparator = this::compareObject;
  }

  /**
   * Searches for the element read from the given {@link ByteReader}, comparing it through
   * {@link #compare(long)} with the {@link Comparator} and {@link SortOrder} received by
   * {@link #initSorter(SortOrder, Comparator)}.
   */
  protected long search0(long theStartSlotNumber, ByteReader theByteReader, long theSlotCount, boolean theReturnIfOutOfRange) {
    return search0(theStartSlotNumber, theByteReader, theSlotCount, false, theReturnIfOutOfRange);
  }

  protected long search0(long theStartSlotNumber, ByteReader theByteReader, long theSlotCount, boolean theOnlyMatch, boolean theReturnIfOutOfRange) {
    // The pivot is rebuilt on each call with the context's byte order, which must match the order
    // the stored elements were written in.
    mPivot = mTapeElementInputFactory.createByteReaderInput(theByteReader, mUseBigEndian);
    return binarySearch(theStartSlotNumber, theSlotCount, theOnlyMatch, theReturnIfOutOfRange, mBinarySlotComparator);
  }

  protected <T> long search0(long theStartSlotNumber, T theElement, java.util.Comparator<T> theComparator, ObjectReader theObjectReader, long theSlotCount, boolean theReturnIfOutOfRange) {
    // compareObject reads these fields on every probe, so they must be set before binarySearch
    // runs.
    mElement = theElement;
    mObjectReader = theObjectReader;
    mObjectComparator = theComparator;
    return binarySearch(theStartSlotNumber, theSlotCount, false, theReturnIfOutOfRange, mObjectSlotComparator);
  }

  @Override
  public void dispose() {
    // References are cleared first, then the base dispose closes the index.
    reset();
    super.dispose();
    mTapeElementInputFactory.dispose();
  }

  @Override
  protected int compare(long theSlotNumber) {
    // A shift by 3 multiplies by 8, the byte size of one index slot: slot 5 is read from position
    // 40.
    long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
    // The pivot is the first argument, so a negative result means the searched element sorts
    // before this slot.
    return mComparator.compare(mPivot, getDataInput(aPosition));
  }

  protected int compareObject(long theSlotNumber) {
    long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 3);
    return mObjectComparator.compare(mElement, mObjectReader.asObject(getDataInput(aPosition)));
  }

  protected abstract TapeElementInput getDataInput(long theIndexPosition);

  @Override
  public void initSorter(SortOrder theDirection, Comparator theComparator) {
    super.initSortOrder(theDirection);
    mComparator = theComparator;
  }

  private void reset() {
    mPivot = null;
    mElement = null;
    mComparator = null;
    mObjectReader = null;
    mObjectComparator = null;
  }
}
