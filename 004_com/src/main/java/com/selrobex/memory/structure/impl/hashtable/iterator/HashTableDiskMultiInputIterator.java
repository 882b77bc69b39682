/*
 * Reads hashtable records from a spilled disk file by delegating to a DiskMultiInputIterator over
 * the given file reader, which gets a DefaultHashTableTapeElementInputFactory built from the
 * memory context and chain factory. Every HashTableMultiInputIterator call is forwarded unchanged,
 * so inputs addressed by integer id, their advancement, reset and disposal all live in that one
 * delegate.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.DiskMultiInputIterator;

/**
 * Disk multi input iterator over disk structure implementation.
 *
 */
public final class HashTableDiskMultiInputIterator implements HashTableMultiInputIterator {
  /**
   * Sole state of this class; each method below only forwards to it.
   */
  private final ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> mInputIterator;

  /**
   * The factory created here is bound to the delegate once, for the lifetime of this iterator.
   */
  public HashTableDiskMultiInputIterator(MemoryBlockChainFactory theFactory, FileReader theDiskInput, MemoryContext theMemoryContext) {
    this.mInputIterator = new DiskMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory>(theDiskInput,
                                                                                                                  new DefaultHashTableTapeElementInputFactory(theMemoryContext,
                                                                                                                                                              theFactory));
  }

  @Override
  public HashTableTapeElementInput getInput(int theInputId) {
    return mInputIterator.getInput(theInputId);
  }

  /**
   * Unlike the constructor's factory, the factory used here is supplied by the caller on each
   * call.
   */
  @Override
  public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
    return mInputIterator.createInput(theInputId, theTapeElementInputFactory);
  }

  /**
   * Advances only the input with the given id, whereas next() advances without naming one.
   */
  @Override
  public boolean next(int theInputId) {
    return mInputIterator.next(theInputId);
  }

  @Override
  public boolean next() {
    return mInputIterator.next();
  }

  @Override
  public int availableInputsCount() {
    return mInputIterator.availableInputsCount();
  }

  @Override
  public void reset() {
    mInputIterator.reset();
  }

  /**
   * Disposal is passed on, so the delegate's resources are released along with this wrapper.
   */
  @Override
  public void dispose() {
    mInputIterator.dispose();
  }
}
