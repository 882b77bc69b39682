package com.selrobex.memory.memoryblock;

/**
 * Which kinds of memory a structure takes its blocks from: the current type first and, once its pool
 * is exhausted, the next type if there is one.
 */
public enum MemoryTypeUsageStrategy {
    HEAP(MemoryType.HEAP, null),
    NATIVE(MemoryType.NATIVE, null),
    HEAP_NATIVE(MemoryType.HEAP, MemoryType.NATIVE),
    NATIVE_HEAP(MemoryType.NATIVE, MemoryType.HEAP);

    private final MemoryType mCurrentMemoryType;
    private final MemoryType mNextMemoryType;

    MemoryTypeUsageStrategy(final MemoryType theCurrentMemoryType, final MemoryType theNextMemoryType) {
        mCurrentMemoryType = theCurrentMemoryType;
        mNextMemoryType = theNextMemoryType;
    }

    /**
     * @return the type blocks are taken from first
     */
    public MemoryType getCurrentMemoryType() {
        return mCurrentMemoryType;
    }

    /**
     * @return the type blocks are taken from once the current one is exhausted, or null if there is none
     */
    public MemoryType getNextMemoryType() {
        return mNextMemoryType;
    }
}
