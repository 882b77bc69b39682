package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Base conventional hashTable tape iterator to hold iteration context.
 *
 */
public abstract class BaseConventionalHashTableTapeIterator<T extends TapeElementInput> extends BaseConventionalTapeIterator<T> {

  /**
   * Maps hash codes to address partitions; the partition, when set in the context, takes
   * precedence over it in subclasses.
   */
  protected final PartitionsArea mPartitionsArea;

  protected final MemoryBlockAddressArea mOverFlowPartitionsArea;

  protected final ConventionalHashTableContext mHashTableContext;

  /**
   * Creates a new base conventional hashTable tape iterator implementation with the given parameters.
   *
   * @param thePartitionsArea partitions area to provide hash code to the address partitions mapping
   * @param theOverFlowPartitionsArea overflow partitions area to provide a collections of overflown values with the same slot number
   * @param theHashTableContext hashTable context to provide shared iteration properties between all the hashTable implementations
   */
  protected BaseConventionalHashTableTapeIterator(PartitionsArea thePartitionsArea, MemoryBlockAddressArea theOverFlowPartitionsArea,
                                                  ConventionalHashTableContext theHashTableContext) {
    this.mPartitionsArea = thePartitionsArea;
    this.mHashTableContext = theHashTableContext;
    this.mOverFlowPartitionsArea = theOverFlowPartitionsArea;
  }

  /**
   * Returns the input that hasNext0 positioned. It does not advance, so two calls in a row return
   * the same input.
   */
  @Override
  public T next0() {
    return mTapeElementInput;
  }

  @Override
  public void dispose0() {
    // The subclass state is reset first, and only then is the context shared by all hash table
    // implementations cleared.
    reset0();
    mHashTableContext.reset();
  }

  /**
   * Moves the key reader of the hashTable context back to its start.
   */
  protected void resetReader() {
    try {
      // Rewinds so that the next read of the key starts from its first byte.
      mHashTableContext.getKeyReader().setPosition(0L);
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  /**
   * Finalizes the current tape element input.
   */
  protected void finish() {
    // The input is null before the first element is produced and after a reset of the searcher.
    if (mTapeElementInput != null) {
      mTapeElementInput.finish();
    }
  }

}
