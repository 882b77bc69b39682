/*
 * Hands out fixed-size NativeBuffer instances from a caller-supplied factory and counts how many
 * are live and how many have been released. The count ceiling is derived from a memory budget but
 * is only reported through getMaxCount and getAvailableCount; allocate does not consult it.
 * Buffers are returned through release, which updates both counters and frees their memory.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeBufferAllocator implements AutoCloseable {
    public static final Logger LOGGER = LoggerFactory.getLogger(NativeBufferAllocator.class);

    private final long maxMem;

    private final LongAdder active = new LongAdder();

    private final LongAdder disposed = new LongAdder();

    private final int bufferSize;

    private final long maxCount;

    private final IntFunction<NativeBuffer> allocator;

    public NativeBufferAllocator(final long maxMemory, final int size, final IntFunction<NativeBuffer> factory) {
        maxMem = maxMemory;
        bufferSize = size;
        allocator = factory;

        // Integer division rounds down, so 1,000,000 bytes with 4096-byte buffers gives 244. A
        // buffer size of zero throws ArithmeticException here.
        maxCount = maxMem / bufferSize;

        LOGGER.info("NativeBufferAllocator max memory {} max count {}",
                Memory.readable(maxMemory),
                Numbers.readable(maxCount));
    }

    public NativeBuffer allocate() {
        active.increment();
        return allocator.apply(bufferSize);
    }

    public void release(final NativeBuffer buffer) {
        disposed.increment();
        active.decrement();

        buffer.dispose();
    }

    public long getActiveCount() {
        return active.longValue();
    }

    public long getMaxCount() {
        return maxCount;
    }

    /**
     * Goes negative when more buffers are active than the memory budget allows.
     */
    public long getAvailableCount() {
        return maxCount - getActiveCount();
    }

    @Override
    public void close() {
        // Only logs the counters and resident memory; buffers that are still active are not freed
        // here.
        LOGGER.info("Closing {} RSS: {}", this, Memory.readable(OSUtil.getNativeMemory().mResidentMem));
    }

    @Override
    public String toString() {
        final long active = this.active.longValue();
        final long disposed = this.disposed.longValue();
        return "ByteBufferPool{" +
                "active=" + active +
                ", disposed=" + disposed +
                ", maxMem=" + maxMem +
                ", bufferSize=" + bufferSize +
                ", maxCount=" + maxCount +
                '}';
    }
}
