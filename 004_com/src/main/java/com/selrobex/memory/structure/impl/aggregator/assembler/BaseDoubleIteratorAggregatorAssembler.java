/*
 * Extends single-tape aggregation so that each main segment is paired with a dependent iterator.
 * When a segment opens, nextMainIterator resets the dependent iterator. emitSegment then loads the
 * shared hash-table context with the segment's first main element, its hash codes and its
 * partition, and only after that advances the dependent iterator to its next segment. Without a
 * functor, the dependent elements stream after the main ones. With a functor, the main fold result
 * is folded again with every dependent value.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

public abstract class BaseDoubleIteratorAggregatorAssembler
        extends BaseConventionalAggregatorAssembler {
    private final PartitionsArea mPartitionsArea;

    /**
     * Filled by initContext for each segment before the dependent iterator's nextSegment runs.
     */
    protected final ConventionalHashTableContext mHashTableContext;
    /**
     * Disposed together with this assembler in dispose.
     */
    protected final ConventionalSegmentedTapeIterator mDependentIterator;
    /**
     * Address of the current main segment's first element, where the main fold leaves its result.
     */
    private long mMainContainerAddress;

    public BaseDoubleIteratorAggregatorAssembler(final ConventionalHashTableContext aHashTableContext,
                                                 final PartitionsArea aPartitions,
                                                 final MemoryContext aMemoryContext,
                                                 final ConventionalSegmentedTapeIterator aDependentIterator,
                                                 Supplier<MemoryBlockChain> aMemoryBlockChainObjectSupplier) {
        super(aMemoryContext, aMemoryBlockChainObjectSupplier);
        mPartitionsArea = aPartitions;
        mDependentIterator = aDependentIterator;
        mHashTableContext = aHashTableContext;
    }

    @Override
    protected void calculate() {
        // Checked before the main fold. With no dependent elements, the main result is collected
        // right here. Otherwise calculateMainIterator only folds and leaves collecting to
        // calculateElementIterator.
        final boolean aHasMoreElements = mDependentIterator.hasNext();
        mMainContainerAddress = mMainAggregationIterator.current().address();
        if (calculateMainIterator(!aHasMoreElements)) return;

        // The dependent side is empty and the main side held a single element, so that element
        // goes out unchanged.
        if (!aHasMoreElements) {
            mOutputCollector.collect(mMainAggregationIterator.current());
            return;
        }

        calculateElementIterator();
    }

    @Override
    protected void emitSegment(final TapeElementInput aMainTapeElementInput) {
        // The dependent iterator is advanced first so that recordsCount() is consistent when the segment is collected
        initContext(aMainTapeElementInput);
        mDependentIterator.nextSegment();
        super.emitSegment(aMainTapeElementInput);
    }

    @Override
    protected long iteratorElementCount() {
        // The segment count covers both sides; for example, 2 main and 3 dependent records
        // announce 5.
        return super.iteratorElementCount() + mDependentIterator.recordsCount();
    }

    @Override
    protected boolean hasNextIterator() {
        // Called when the main iterator runs dry. Switching the pending iterator makes
        // checkElement stream dependent elements next, and returning true makes checkElement
        // recurse into them.
        mPendingTapeIterator = mDependentIterator;
        return true;
    }

    @Override
    protected HashTableTapeElementInput nextMainIterator() {
        // The dependent iterator is reset before each segment opens; emitSegment then calls its
        // nextSegment with the newly filled context.
        mDependentIterator.reset();
        return super.nextMainIterator();
    }

    @Override
    public void aggregateUniqueKeys(final boolean aUniqueness) {
        super.aggregateUniqueKeys0(aUniqueness);
        // Unlike the base class, this also passes the uniqueness mode to the dependent iterator.
        mDependentIterator.setUniquenessMode(aUniqueness);
    }

    @Override
    public void dispose() {
        super.dispose();
        mDependentIterator.dispose();
    }

    protected void calculateElementIterator() {
        // The first dependent element becomes the container. The main result is folded with it,
        // then every further dependent element is folded in. When the main iterator has moved past
        // its first element, the main elements were folded into that first one.
        final long aContainerAddress = mDependentIterator.next().address();
        // For example, if main had one element, current still sits at mMainContainerAddress and
        // that element input is read at offset 0; with two or more, the fold result is read from
        // memory at mMainContainerAddress + Long.BYTES.
        final boolean aMainFolded = mMainAggregationIterator.current().address() != mMainContainerAddress;
        accept(aMainFolded ? mMemoryContainer : mMainAggregationIterator.current(),
                aMainFolded ? mMainContainerAddress + Long.BYTES : ZERO_OFFSET,
                mDependentIterator.current(), ZERO_OFFSET,
                mMemoryContainer, aContainerAddress + Long.BYTES);

        while (mDependentIterator.hasNext()) {
            accept(mMemoryContainer, aContainerAddress + Long.BYTES,
                    mDependentIterator.next(), ZERO_OFFSET,
                    mMemoryContainer, aContainerAddress + Long.BYTES);
        }

        // The combined result lives in the first dependent element's slot, so that address is
        // collected.
        collect(aContainerAddress, true);
    }

    /**
     * Loads the context from the main iterator's hash codes, with the segment's first element as
     * key reader. The partition id comes from HashTableUtil.calculateIntPartition over the
     * partition count; with no partitions, the partition is null and the id is 0.
     */
    private void initContext(final TapeElementInput aTapeElementInput) {
        final int aPartitionHashCode = mMainAggregationIterator.partitionHashCode();
        mHashTableContext.setKeyReader(aTapeElementInput);
        mHashTableContext.setPartitionHashCode(aPartitionHashCode);
        mHashTableContext.setCachedHashCode(mMainAggregationIterator.currentHashCode());
        if (mPartitionsArea.getPartitionsCount() > 0) {
            final int aPartitionId = HashTableUtil.calculateIntPartition(aPartitionHashCode, mPartitionsArea.getPartitionsCount());
            mHashTableContext.setPartitionId(aPartitionId);
            mHashTableContext.setPartition(mPartitionsArea.getPartition(aPartitionId));
        }
        else {
            mHashTableContext.setPartition(null);
            mHashTableContext.setPartitionId(0);
        }
    }
}
