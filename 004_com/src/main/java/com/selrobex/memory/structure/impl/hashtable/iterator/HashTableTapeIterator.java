package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Conventional iterator over hashtable input used for hashtables.
 *
 */
public final class HashTableTapeIterator extends BaseConventionalTapeIterator {

  /**
   * Disk and memory tape iterators.
   */
  private final TapeIterator mDiskTapeIterator, mMemoryTapeIterator;

  /**
   * Flags to check the completion of this tape iterator.
   */
  private boolean mDiskDone, mMemoryDone;

  /**
   * Creates a new hashTable tape iterator over hashtables with the given disk and memory tape iterators.
   *
   * @param theDiskTapeIterator disk tape iterator over disk hashtables
   * @param theMemoryTapeIterator memory tape iterator over memory hashtables
   */
  public HashTableTapeIterator(TapeIterator theDiskTapeIterator, TapeIterator theMemoryTapeIterator) {
    mDiskTapeIterator = theDiskTapeIterator;
    mMemoryTapeIterator = theMemoryTapeIterator;

    // Starts with both done flags cleared and both component iterators reset.
    reset();
  }

  @Override
  public boolean hasNext0() {
    // The disk side is drained first. The short-circuit means memory is only consulted once disk
    // reports no more elements.
    return checkDisk() || checkMemory();
  }

  @Override
  public TapeElementInput next0() {
    return mTapeElementInput;
  }

  @Override
  public void reset0() {
    mDiskDone = false;
    mMemoryDone = false;

    mDiskTapeIterator.reset();
    mMemoryTapeIterator.reset();
  }

  @Override
  public void close0() throws IOException {
    mDiskDone = false;
    mMemoryDone = false;

    mDiskTapeIterator.close();
    mMemoryTapeIterator.close();
  }

  @Override
  public void dispose0() {
    try {
      // Close runs first so both components are closed before they are disposed.
      close0();
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }

    mDiskTapeIterator.dispose();
    mMemoryTapeIterator.dispose();
  }

  /**
   * Checks the disk component.
   *
   * @return  true if there was found the next element in the disk component,
   *          false otherwise
   */
  private boolean checkDisk() {
    // Exhaustion is sticky. Once a component returns false, it is not asked again until reset or
    // close clears the flag.
    mDiskDone = mDiskDone || !checkIterator(mDiskTapeIterator);
    return !mDiskDone;
  }

  /**
   * Checks the memory component.
   *
   * @return  true if there was found the next element in the memory component,
   *          false otherwise
   */
  private boolean checkMemory() {
    mMemoryDone = mMemoryDone || !checkIterator(mMemoryTapeIterator);
    return !mMemoryDone;
  }

  /**
   * Checks the given tape iterator for the next value.
   *
   * @param theTapeIterator tape iterator to check the next value of
   *
   * @return  true if there was found next element of the given iterator,
   *          false otherwise
   */
  private boolean checkIterator(TapeIterator theTapeIterator) {
    if (theTapeIterator.hasNext()) {
      // Both components write into the same field, so the element from whichever side answered
      // last is the one next0 returns.
      mTapeElementInput = theTapeIterator.next();
      return true;
    }

    return false;
  }
}
