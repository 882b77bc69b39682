/*
 * Extends the segment aggregation to a main and a dependent iterator. For each main segment it
 * loads the key, hash codes and partition into the hash table context and moves the dependent
 * iterator to its next segment. Without a functor, the main elements are drained first and the
 * dependent ones after them. With a functor, the main elements are folded into the main first
 * element, then combined with each dependent element into the dependent iterator's first element,
 * which is emitted.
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
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public abstract class BaseDoubleIteratorAggregatorAssembler extends BaseConventionalAggregatorAssembler {

    private final PartitionsArea mPartitionsArea;

    protected final ConventionalHashTableContext mHashTableContext;

    final ConventionalSegmentedTapeIterator mDependentIterator;

    /**
     * Address of the current main segment's first element, where the main fold leaves its result.
     */
    private long mMainContainerAddress;

    public BaseDoubleIteratorAggregatorAssembler(final ConventionalHashTableContext theHashTableContext, final PartitionsArea thePartitions,
                                                 final MemoryContext theMemoryContext, final ConventionalSegmentedTapeIterator theDependentIterator,
                                                 final Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
        super(theMemoryContext, theMemoryBlockChainObjectSupplier);
        this.mPartitionsArea = thePartitions;
        this.mDependentIterator = theDependentIterator;
        this.mHashTableContext = theHashTableContext;
    }

    @Override
    protected void calculate() {
        // Checked before any folding: with no dependent elements the main result is collected
        // directly; otherwise the main fold must not collect, and its result is carried into
        // calculateElementIterator.
        final boolean aHasMoreElements = mDependentIterator.hasNext();
        mMainContainerAddress = mMainAggregationIterator.current().address();
        try {
            if (calculateMainIterator(!aHasMoreElements)) {
                return;
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // A single main element with no dependent elements is emitted unchanged.
        if (!aHasMoreElements) {
            mOutputCollector.collect(mMainAggregationIterator.current());
            return;
        }
        calculateElementIterator();
    }

    @Override
    protected void emitSegment(final TapeElementInput aMainTapeElementInput) {
        // The context is filled from the main segment's first element before the dependent
        // iterator advances, and both happen before the base class reports the segment.
        initContext(aMainTapeElementInput);
        mDependentIterator.nextSegment();
        super.emitSegment(aMainTapeElementInput);
    }

    @Override
    protected long iteratorElementCount() {
        // Example: 3 main records and 2 dependent records are reported as a segment of 5 elements.
        return super.iteratorElementCount() + mDependentIterator.recordsCount();
    }

    @Override
    protected boolean hasNextIterator() {
        // Always switches draining to the dependent iterator once the main one is empty;
        // checkElement then empties it and stops, because it is no longer the main iterator.
        mPendingTapeIterator = mDependentIterator;
        return true;
    }

    @Override
    protected HashTableTapeElementInput nextMainIterator() {
        // The dependent iterator is reset before the main one advances to the new segment's first
        // element.
        mDependentIterator.reset();
        return super.nextMainIterator();
    }

    @Override
    public void aggregateUniqueKeys(final boolean theKeysUniqueness) {
        super.aggregateUniqueKeys0(theKeysUniqueness);
        // Keeps the dependent iterator's uniqueness mode in step with the factory's.
        mDependentIterator.setUniquenessMode(theKeysUniqueness);
    }

    @Override
    public void dispose() {
        super.dispose();
        mDependentIterator.dispose();
    }

    private void calculateElementIterator() {
        // The dependent iterator's first element becomes the target. The main and dependent
        // operands are read through their own inputs from offset 0, while the target is read past
        // its 8-byte header. When the main iterator has moved past its first element, the main
        // elements were folded into that first one, which is then read past its header instead.
        final long aContainerAddress = mDependentIterator.next().address();
        // A fold moves the main iterator past its first element, so a changed current address
        // means a fold happened.
        final boolean aMainFolded = mMainAggregationIterator.current().address() != mMainContainerAddress;
        try {
            if (aMainFolded) {
                mMemoryContainer.setPosition(mMainContainerAddress);
                mCurrentElementWrapper.mLength = mMemoryContainer.readLong();
            }
            this.mMemoryContainer.setPosition(aContainerAddress);
            mTargetElementWrapper.mLength = mMemoryContainer.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        accept(aMainFolded ? mCurrentElementWrapper : mMainAggregationIterator.current(), aMainFolded ? mMainContainerAddress + 8 : 0,
                mDependentIterator.current(), ZERO_OFFSET, mTargetElementWrapper, aContainerAddress + 8);
        while (mDependentIterator.hasNext()) {
            try {
                mMemoryContainer.setPosition(aContainerAddress);
                mTargetElementWrapper.mLength = mMemoryContainer.readLong();
                // From the second dependent element on, the running result in the target is also
                // the left operand, so both wrappers take its freshly read length.
                mCurrentElementWrapper.mLength = mTargetElementWrapper.mLength;
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            accept(mCurrentElementWrapper, aContainerAddress + 8, mDependentIterator.next(), ZERO_OFFSET, mTargetElementWrapper, aContainerAddress + 8);
        }
        // The result is emitted from the dependent iterator's first element, read past its header.
        collect(aContainerAddress, true);
    }

    private void initContext(final TapeElementInput aTapeElementInput) {
        final int aPartitionHashCode = mMainAggregationIterator.partitionHashCode();
        mHashTableContext.setKeyReader(aTapeElementInput);
        mHashTableContext.setPartitionHashCode(aPartitionHashCode);
        mHashTableContext.setCachedHashCode(mMainAggregationIterator.currentHashCode());
        // With no partitions, the context gets a null partition and id 0.
        if (mPartitionsArea.getPartitionsCount() > 0) {
            final int aPartitionId = HashTableUtil.calculateIntPartition(aPartitionHashCode, mPartitionsArea.getPartitionsCount());
            mHashTableContext.setPartitionId(aPartitionId);
            mHashTableContext.setPartition(mPartitionsArea.getPartition(aPartitionId));
        } else {
            mHashTableContext.setPartition(null);
            mHashTableContext.setPartitionId(ZERO_OFFSET);
        }
    }
}
