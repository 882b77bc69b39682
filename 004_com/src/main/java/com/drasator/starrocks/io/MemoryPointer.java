package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposable;

/**
 * Cursor over native memory that is read and written as 8-byte longs. It holds that memory until
 * it is disposed.
 */
public interface MemoryPointer extends Disposable {

    /**
     * Allocates capacity to hold at least the specified number of bytes.  May not necessarily reduce
     * the buffer's size if the specified capacity is smaller than the current buffer capacity.
     *
     * @param size the amount of space required
     * @return the new capacity of the buffer, or -1 if the current capacity already suffices
     */
    int allocateCapacity(int size);

    /**
     * Writes the specified value, advancing the buffer's internal position.
     *
     * @param toSink the value to sink
     */
    void putLong(long toSink) throws IllegalStateException;

    /**
     * Read next 8 bytes as a mem-aligned long
     */
    long readLong();


    /**
     * Advance position of the pointer
     */
    void advance(int distance);

    /**
     * @return {@code true} if data is available
     */
    boolean available();

    /**
     * @return {@code true} if enough room
     */
    boolean available(int size);

    /**
     * Empties the buffer, removing all data
     */
    void empty();

    /**
     * Number of bytes between the current position and the limit.
     */
    int remaining();

    /**
     * Marks the current position to allow backtracking to it
     */
    void mark();

    /**
     * Resets the position to the last mark
     */
    void resetToMark();
}
