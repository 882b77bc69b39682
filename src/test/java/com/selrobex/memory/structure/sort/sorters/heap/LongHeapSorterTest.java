/*
 * Tests the heap sorter, which merges several sorted inputs into one ascending sequence handed to
 * an output collector. Runs serves each input from an array, and Collected records what the sorter
 * emits. The tests cover a full merge that includes an empty input and duplicates, one element per
 * assemble call under chunk size one, merging the same Runs twice, and an input held in a memory
 * block chain read through LongInputIterator.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPool;
import com.selrobex.memory.memoryblock.MemoryType;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.LongHeapSorter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The heap sorter merges sorted runs into one sorted sequence, whole or a chunk at a time.
 */
public class LongHeapSorterTest {

    @Rule
    public TemporaryFolder mSpillingDir = new TemporaryFolder();

    /**
     * Sorted runs of longs, one per input.
     */
    private static final class Runs implements LongMultiInputIterator {
        private final long[][] mRuns;
        /**
         * Index of the current element in each input; it is -1 before the first next call, so next
         * advances first and then reports whether the index is still inside the run.
         */
        private final int[] mPositions;

        Runs(final long[]... theRuns) {
            mRuns = theRuns;
            mPositions = new int[theRuns.length];
            reset();
        }

        @Override
        public boolean next(final int theInputId) {
            // For the run {2, 5}, successive calls move the position from -1 to 0, 1 and 2 and
            // return true, true, false; for an empty run the first call already returns false.
            return ++mPositions[theInputId] < mRuns[theInputId].length;
        }

        @Override
        public long longValue(final int theInputId, final int theOffset) {
            return mRuns[theInputId][mPositions[theInputId]];
        }

        @Override
        public int availableInputsCount() {
            return mRuns.length;
        }

        @Override
        public void reset() {
            // Once a merge has run past the end of an input, next keeps returning false, so the
            // third test can only pass if the second merge brings each position back to -1 through
            // this method.
            java.util.Arrays.fill(mPositions, -1);
        }
    }

    private static final class Collected implements LongOutputCollector {
        final List<Long> mValues = new ArrayList<>();

        @Override
        public void collect(final long theLong) {
            mValues.add(theLong);
        }
    }

    @Test
    public void mergesSortedRunsIntoOneSortedSequence() {
        final Collected aOutput = new Collected();
        // The empty third run is exhausted on its first next call, and the two 4s from different
        // runs must both reach the output.
        new LongHeapSorter().assembleAll(new Runs(new long[] { 1, 4, 9 }, new long[] { 2, 3, 10, 11 }, new long[0], new long[] { 4, 5 }), aOutput);

        assertEquals(List.of(1L, 2L, 3L, 4L, 4L, 5L, 9L, 10L, 11L), aOutput.mValues);
    }

    @Test
    public void eachRoundOfChunkSizeOnePassesTheNextElement() {
        final Collected aOutput = new Collected();
        final LongHeapSorter aSorter = new LongHeapSorter();
        // With a chunk size of one, each assemble call emits a single element and returns false;
        // the call after the last element returns true.
        aSorter.setChunkSize(1);
        aSorter.resetTo(new Runs(new long[] { 7 }, new long[] { 3 }), aOutput);

        assertFalse(aSorter.assemble());
        assertEquals(List.of(3L), aOutput.mValues);
        assertFalse(aSorter.assemble());
        assertEquals(List.of(3L, 7L), aOutput.mValues);
        assertTrue("The inputs are exhausted", aSorter.assemble());
    }

    @Test
    public void aNewMergeOfTheSameInputsStartsThemFromTheirFirstElements() {
        final Runs aRuns = new Runs(new long[] { 2, 5 }, new long[] { 1 });
        final LongHeapSorter aSorter = new LongHeapSorter();
        aSorter.assembleAll(aRuns, new Collected());

        final Collected aOutput = new Collected();
        aSorter.assembleAll(aRuns, aOutput);

        assertEquals(List.of(1L, 2L, 5L), aOutput.mValues);
    }

    @Test
    public void aRunHeldInMemoryBlocksIsMergedByTheValuesInItsSlots() {
        final MemoryContext aContext = new MemoryContext(new MemoryPool(20000, MemoryType.HEAP), new MemoryPool(0, MemoryType.NATIVE),
                1024, false, mSpillingDir.getRoot(), 1L << 30);
        final DefaultMemoryBlockChain aChain = new DefaultMemoryBlockChain(aContext, MemoryTypeUsageStrategy.HEAP);
        assertTrue(aChain.acquireNext());
        aChain.current().putLong(0, 3L);
        aChain.current().putLong(8, 5L);
        aChain.current().putLong(16, 9L);
        // The three longs sit 8 bytes apart at offsets 0, 8 and 16, and the element count of 3 is
        // set on the chain.
        aChain.setMemoryElementsCount(3);

        final Collected aOutput = new Collected();
        // The chain is supplied through a lambda, and because its slot values are already
        // ascending, the merge must return them in slot order.
        new LongHeapSorter().assembleAll(new LongInputIterator(() -> aChain, aContext), aOutput);

        assertEquals(List.of(3L, 5L, 9L), aOutput.mValues);
        aChain.dispose();
    }
}
