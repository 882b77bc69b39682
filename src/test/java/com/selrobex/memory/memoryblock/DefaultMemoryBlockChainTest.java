/*
 * Checks that once a target chain takes over a source chain's blocks through migrate, the source
 * gets a fresh block for its later writes. A write through the source must therefore leave the
 * value in the moved block unchanged.
 */
package com.selrobex.memory.memoryblock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A chain hands its blocks over to another chain and keeps working with blocks of its own.
 */
public class DefaultMemoryBlockChainTest {

    @Rule
    public TemporaryFolder mSpillingDir = new TemporaryFolder();

    @Test
    public void aChainWhoseBlocksMovedAwayWritesIntoANewBlock() {
        final MemoryContext aContext = new MemoryContext(new MemoryPool(20000, MemoryType.HEAP), new MemoryPool(0, MemoryType.NATIVE),
                1024, false, mSpillingDir.getRoot(), 1L << 30);
        final DefaultMemoryBlockChain aSource = new DefaultMemoryBlockChain(aContext, MemoryTypeUsageStrategy.HEAP);
        final DefaultMemoryBlockChain aTarget = new DefaultMemoryBlockChain(aContext, MemoryTypeUsageStrategy.HEAP);
        assertTrue(aSource.acquireNext());
        aSource.current().putLong(0, 42L);

        aTarget.migrate(aSource);
        // checkNext must give the source a block of its own. Writing 7 at offset 0 must then not
        // reach the 42 that now sits in the target's first block.
        assertTrue(aSource.checkNext());
        aSource.current().putLong(0, 7L);

        assertEquals("the moved block was overwritten through the chain it left", 42L, aTarget.get(0).getLong(0));
        aSource.dispose();
        aTarget.dispose();
    }
}
