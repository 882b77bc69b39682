/*
 * Presents the reader held by an ObjectSupplier as one input of a merge. next yields a single
 * record per reset. getInput wraps the current reader in a cached tape input. longValue reads the
 * compare key by seeking that reader to a preset position. reset clears the cached input and the
 * supplier, so a reader must be set again before the next round.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * It is used for representing inner elements that should be used for merging sorted data sequences from different sorters.
 * Inner iterator after finishing sort will use only one table => number of input is equal to 1.
 */
public final class ByteReaderIterator implements GenericMultiInputIterator, ConventionalLongOptimizedMultiInputIterator {

  /**
   * Set by the first next call and cleared only by reset, so each reset allows exactly one record.
   */
  private boolean mRecordMatching;
  /**
   * Absolute reader position of the compare key, set through setComparableLongOffset and used by
   * every longValue call.
   */
  private long mCompareLongIndex;
  private TapeElementInput mTapeElementInput;

  private final MemoryContext mMemoryContext;
  private final ObjectSupplier<ByteReader> mReaderObjectSupplier;
  private final TapeElementInputFactory mTapeElementInputFactory;

  public ByteReaderIterator(MemoryContext theMemoryContext, final ObjectSupplier<ByteReader> theReaderObjectSupplier) {
    mMemoryContext = theMemoryContext;
    mReaderObjectSupplier = theReaderObjectSupplier;
    mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
  }

  @Override
  public boolean next(final int theInputId) {
    // The input id is ignored. A second call returns false until reset.
    if (mRecordMatching) {
      return false;
    }
    mRecordMatching = true;
    return true;
  }

  @Override
  public TapeElementInput getInput(final int theInputId) {
    // Reuses the input built by createInput and rewinds it with reset. After a reset of this
    // iterator the cache is null, so a new input is built around the supplier's current reader.
    final TapeElementInput aTapeElementInput = mTapeElementInput;
    if (aTapeElementInput == null) {
      return createInput(theInputId, mTapeElementInputFactory);
    }
    aTapeElementInput.reset();
    return aTapeElementInput;
  }

  @Override
  public TapeElementInput createInput(final int theInputId, final TapeElementInputFactory theATapeElementInputFactory) {
    // Endianness comes from the memory context so the wrapped bytes decode the same way they were
    // written.
    final TapeElementInput aTapeElementInput = theATapeElementInputFactory.createByteReaderInput(mReaderObjectSupplier.get(), mMemoryContext.isUseBigEndian());
    mTapeElementInput = aTapeElementInput;
    return aTapeElementInput;
  }

  @Override
  public long longValue(final int theInputId, final int theOffset) {
    // Input id and offset are ignored. The value always comes from mCompareLongIndex on the
    // supplier's current reader.
    final ByteReader aByteReader = mReaderObjectSupplier.get();

    try {
      aByteReader.setPosition(mCompareLongIndex);
      return aByteReader.readLong();
    } catch (IOException e) {
      // longValue declares no IOException, so the failure leaves through the value
      // Utilities.rethrow returns.
      throw Utilities.rethrow(e);
    }
  }

  @Override
  public void setComparableLongOffset(final long theOffset) {
    mCompareLongIndex = theOffset;
  }

  @Override
  public void reset() {
    mRecordMatching = false;
    mTapeElementInput = null;
    // Clears the supplier as well as the cached input, so the reader from one round is not carried
    // into the next.
    mReaderObjectSupplier.set(null);
  }

  @Override
  public void dispose() {
    reset();
    // The factory is released only here, since reset must leave the iterator able to build inputs
    // again.
    mTapeElementInputFactory.dispose();
  }
}
