package com.selrobex.common.memory;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Memory is freed through the pool it came from, and a pool refuses an address it no longer holds.
 */
public class MemoryPoolsTest {

    @Test
    public void aSecondFreeThroughASliceIsRefused() {
        final MemoryPool aPool = MemoryPools.unbounded();
        final MemoryPool aSlice = aPool.slice(1024);
        final long aAddress = aSlice.malloc(16);

        assertTrue(aSlice.free(aAddress));
        assertFalse("the address was freed already", aSlice.free(aAddress));
        aPool.dispose();
    }
}
