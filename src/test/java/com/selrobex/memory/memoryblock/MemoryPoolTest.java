package com.selrobex.memory.memoryblock;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Blocks reserve their size from the pool of their memory type and give it back on release.
 */
public class MemoryPoolTest {

    @Test
    public void reservationsStopAtTheTotalAndReleasesFreeTheirSize() {
        // a block of 1024 bytes of data and its 40-byte header
        final int aBlock = 1024 + 40;
        final MemoryPool aPool = new MemoryPool(3 * aBlock, MemoryType.NATIVE);

        assertTrue(aPool.reserve(aBlock));
        assertTrue(aPool.reserve(aBlock));
        assertTrue(aPool.reserve(aBlock));
        assertFalse("A fourth block exceeds the pool", aPool.reserve(aBlock));
        assertEquals(0, aPool.getFree());

        aPool.release(aBlock);
        assertEquals(aBlock, aPool.getFree());
        assertTrue(aPool.reserve(aBlock));
    }

    @Test(expected = IllegalStateException.class)
    public void releasingMoreThanReservedIsAnError() {
        final MemoryPool aPool = new MemoryPool(1000, MemoryType.HEAP);
        aPool.reserve(100);
        aPool.release(200);
    }
}
