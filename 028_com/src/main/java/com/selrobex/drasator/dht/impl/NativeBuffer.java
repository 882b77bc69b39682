/*
 * Manages one fixed-size block of off-heap memory with a cursor. Sequential get and put calls read
 * or write at the position and then advance it. Subclasses choose the accessor that interprets
 * multi-byte values. The block stays allocated until dispose frees it.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.nio.BufferUnderflowException;

public abstract class NativeBuffer {
    private final long address;

    private final int size;

    private int position;

    protected NativeBuffer(final int sz) {
        address = UnsafeUtil.UNSAFE.allocateMemory(sz);
        size = sz;
        position = 0;
    }

    protected abstract MemoryAccessor memory();

    /**
     * Reserves bytes at the cursor and returns their start offset. For example, with size 8 and
     * position 6, a 4-byte request throws BufferUnderflowException and leaves the position
     * unchanged. This applies to writes as well as reads.
     */
    private final int getPosAndIncrement(final int bytes) {
        if (position + bytes > size) {
            throw new BufferUnderflowException();
        }
        final int p = position;
        position += bytes;

        return p;
    }

    private final long addr(final int i) {
        return address + i;
    }

    public byte get() {
        return memory().getByte(addr(getPosAndIncrement(1)));
    }

    public byte get(final int pos) {
        return memory().getByte(addr(pos));
    }

    public void put(final byte val) {
        memory().putByte(addr(getPosAndIncrement(1)), val);
    }

    public short getShort() {
        return memory().getShort(addr(getPosAndIncrement(2)));
    }

    public void putShort(final short val) {
        memory().putShort(addr(getPosAndIncrement(2)), val);
    }

    public int getInt() {
        return memory().getInt(addr(getPosAndIncrement(4)));
    }

    public void putInt(final int val) {
        memory().putInt(addr(getPosAndIncrement(4)), val);
    }

    public void put(final byte[] source) {
        memory().copyFromByteArray(source, 0, addr(getPosAndIncrement(source.length)), source.length);
    }

    public void get(final byte[] target) {
        memory().copyToByteArray(addr(getPosAndIncrement(target.length)), target, 0, target.length);
    }

    public void put(final NativeBuffer buffer, final int offset, final int length) {
        // The range is checked against the source buffer's capacity, not its cursor, and the
        // source position is not moved.
        if (length < 0 || offset < 0 || offset + length > buffer.size) {
            throw new IndexOutOfBoundsException();
        }

        memory().copyMemory(buffer.addr(offset), addr(getPosAndIncrement(length)), length);
    }

    public void position(final int pos) {
        if (pos > size || pos < 0) {
            throw new IndexOutOfBoundsException();
        }
        position = pos;
    }

    public int position() {
        return position;
    }

    /**
     * Only rewinds the cursor; the memory contents stay as they were.
     */
    public void clear() {
        position = 0;
    }

    /**
     * Shifts the bytes after the removed range down to pos. For example, with size 10, pos 2 and
     * length 3, the 5 bytes from offset 5 move to offset 2. The cursor is not changed.
     */
    public void remove(final int pos, final int length) {
        if (length < 0 || pos < 0 || pos + length > size) {
            throw new IndexOutOfBoundsException();
        }

        final int bytesToMove = size - (pos + length);
        memory().copyMemory(addr(pos + length), addr(pos), bytesToMove);
    }

    public int capacity() {
        return size;
    }

    public void dispose() {
        UnsafeUtil.UNSAFE.freeMemory(address);
    }
}
