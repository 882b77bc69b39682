/*
 * Fills a long hash set with 1200 distinct values and then offers the same 1200 values again. The
 * set is backed by a heap pool of only 20000 bytes and has a spilling directory. The first pass
 * must add each value and the second pass none, so values written before a spill must still be
 * found after later spills.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPool;
import com.selrobex.memory.memoryblock.MemoryType;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A long hash set keeps every value it was given, also when a small memory pool makes it spill.
 */
public class LongHashSetImplTest {

    @Rule
    public TemporaryFolder mSpillingDir = new TemporaryFolder();

    @Test
    public void spilledValuesAreStillFoundAfterLaterSpills() throws Exception {
        final MemoryContext aContext = new MemoryContext(new MemoryPool(20000, MemoryType.HEAP), new MemoryPool(0, MemoryType.NATIVE),
                1024, false, mSpillingDir.getRoot(), 1L << 30);
        final LongHashSetImpl aSet = new LongHashSetImpl(4096, aContext, MemoryTypeUsageStrategy.HEAP);
        aSet.gotoLongHashSet(aSet.createLongHashSet());

        int aAdded = 0;
        // The values are 7919, 15838 and so on up to 1200 × 7919, all distinct, so each
        // putIfAbsent in this first pass must return true.
        for (long aValue = 1; aValue <= 1200; aValue++) {
            if (aSet.putIfAbsent(aValue * 7919L)) {
                aAdded++;
            }
        }
        assertEquals(1200, aAdded);

        int aAddedAgain = 0;
        for (long aValue = 1; aValue <= 1200; aValue++) {
            if (aSet.putIfAbsent(aValue * 7919L)) {
                aAddedAgain++;
            }
        }
        assertEquals("values already in the set were added again", 0, aAddedAgain);
        aSet.dispose(aSet.getId());
    }
}
