/*
 * Runs aggregation over a segmented tape one step per assemble call, and each step hands at most
 * one element to the output collector. resetTo must come first, because it installs the main
 * iterator and the collector. checkSegment then opens each segment and announces it with
 * collectSegment. It either folds all of the segment's values into its first element through the
 * functor, or emits the first element and leaves the iterator pending so that checkElement streams
 * the rest on later calls. Subclasses decide through hasNextIterator whether a second iterator
 * follows the main one.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

abstract class BaseConventionalAggregatorAssembler
        implements AggregatorAssembler {
    /**
     * Offset passed when an element input is read directly rather than through mMemoryContainer.
     */
    protected static final int ZERO_OFFSET = 0;
    protected final MemoryContext mMemoryContext;
    /**
     * A single reader/writer over the block chain; fold loops pass it as old source, new source
     * and destination, so results are written in place.
     */
    protected final MemoryBlockChainByteReaderWriter mMemoryContainer;
    protected final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;
    protected final HashTableTapeElementInputFactory mHashTableTapeElementInputFactory;
    protected Functor mFunctor;
    /**
     * Byte offset of the folded value within each element's data; accept adds it to every address
     * it is given.
     */
    protected long mValuePosition;
    protected boolean mKeysUniqueness;
    protected AggregatorOutputCollector mOutputCollector;
    /**
     * Iterator whose remaining elements checkElement streams one per call; null means nothing is
     * pending and the next segment may be opened.
     */
    protected ConventionalHashTableTapeIterator mPendingTapeIterator;
    protected ConventionalSegmentedTapeIterator mMainAggregationIterator;

    /**
     * Set by finish once no segment remains, after which assemble returns true at once; resetTo
     * clears it.
     */
    protected boolean mDone;

    BaseConventionalAggregatorAssembler(final MemoryContext aMemoryContext,
                                        final Supplier<MemoryBlockChain> aMemoryBlockChainObjectSupplier) {
        mMemoryContext = aMemoryContext;
        mMemoryBlockChainObjectSupplier = aMemoryBlockChainObjectSupplier;
        mHashTableTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(aMemoryContext);
        mMemoryContainer = new MemoryBlockChainByteReaderWriterImpl(aMemoryBlockChainObjectSupplier, aMemoryContext);
    }

    @Override
    public boolean assemble() {
        // Performs a single assembly step; returns true once all segments have been consumed.
        return mDone || (checkElement() && checkSegment() && finish());
    }

    protected boolean checkElement() {
        // Nothing is pending, so assemble goes on to checkSegment.
        if (mPendingTapeIterator == null) return true;
        if (mPendingTapeIterator.hasNext()) {
            mOutputCollector.collect(mPendingTapeIterator.next());
            return false;
        }
        else if ((mPendingTapeIterator == mMainAggregationIterator) && hasNextIterator()) {
            return checkElement();
        }
        mPendingTapeIterator = null;

        return true;
    }

    protected abstract boolean hasNextIterator();

    protected boolean finish() {
        mDone = true;
        return true;
    }

    @Override
    public void setFunctor(final Functor aFunctor, final long aValuePosition) {
        mFunctor = aFunctor;
        mValuePosition = aValuePosition;
        // An associative functor turns on the factory's uniqueness mode and a null functor turns
        // it off; a later aggregateUniqueKeys call overwrites this, and so does collect.
        mHashTableTapeElementInputFactory.setUniquenessMode((aFunctor != null) && aFunctor.isAssociative());
    }

    @Override
    public void resetTo(final ConventionalSegmentedTapeIterator aMainAggInput, final AggregatorOutputCollector aOutputCollector) {
        mDone = false;
        mPendingTapeIterator = null;
        mOutputCollector = aOutputCollector;
        mMainAggregationIterator = aMainAggInput;
        // The main iterator is reset here so that assembly starts from the position reset gives
        // it, not from where a previous run left it.
        mMainAggregationIterator.reset();
        mHashTableTapeElementInputFactory.reset();
    }

    @Override
    public void setAggregationPolicy(final AggregationPolicy aAggregationPolicy) {
        // Only the policy's first entry is read; this class ignores any further entries.
        setFunctor(aAggregationPolicy.get(0).getFunctor(), aAggregationPolicy.get(0).getValuePosition());
    }

    @Override
    public void aggregateUniqueKeys(final boolean aKeysUniqueness) {
        aggregateUniqueKeys0(aKeysUniqueness);
    }

    public void aggregateUniqueKeys0(final boolean aUniqueness) {
        mKeysUniqueness = aUniqueness;
        mHashTableTapeElementInputFactory.setUniquenessMode(aUniqueness);
    }

    @Override
    public void dispose() {
        mFunctor = null;
        mOutputCollector = null;
        mPendingTapeIterator = null;
        mMainAggregationIterator = null;
        mHashTableTapeElementInputFactory.dispose();
    }

    /**
     * Applies the functor to the value mValuePosition bytes past each given address, reading old
     * and new and writing to aContainer, in the context's byte order. For example, with
     * mValuePosition 16, addresses 4104 and 4168 make the functor read at 4120 and 4184 and write
     * at 4120. An IOException comes back unchecked through Utilities.rethrow, so accept declares
     * none.
     */
    protected void accept(final ByteReader aOld, final long aOldAddress,
                          final ByteReader aNew, final long aNewAddress,
                          final ByteWriter aContainer, final long aContainerAddress) {

        try {
            mFunctor.accept(aOld, aOldAddress + mValuePosition,
                    aNew, aNewAddress + mValuePosition, aContainer,
                    aContainerAddress + mValuePosition,
                    mMemoryContext.isUseBigEndian());
        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    protected boolean checkSegment() {
        // False means all segments are done: pending streaming is cleared and assemble may finish.
        if (mMainAggregationIterator.nextSegment()) {
            final HashTableTapeElementInput aMainTapeElementInput = nextMainIterator();
            // With a functor, the whole segment collapses to one output element within this single
            // step.
            if (mFunctor != null) {
                handleFunctor(aMainTapeElementInput);
                return false;
            }
            emitSegment(aMainTapeElementInput);
            // With unique keys only the first element of each segment is emitted; otherwise the
            // main iterator stays pending and checkElement sends its remaining elements on later
            // calls.
            mPendingTapeIterator = mKeysUniqueness ? null : mMainAggregationIterator;
            // Collecting element means that segment is changed and new segment detection begins
            aMainTapeElementInput.reset();
            mOutputCollector.collect(aMainTapeElementInput);
            return false;
        }
        mPendingTapeIterator = null;
        return true;
    }

    /**
     * Announces the segment to the collector, with its hash codes and element count, before any of
     * its elements are collected.
     */
    protected void emitSegment(final TapeElementInput aMainTapeElementInput) {
        aMainTapeElementInput.reset();

        collectSegmentElement();
    }

    protected long iteratorElementCount() {
        return mMainAggregationIterator.recordsCount();
    }

    /**
     * A single-element segment has nothing to fold, so its current element is collected as it
     * stands.
     */
    protected void calculate() {
        if (calculateMainIterator(true)) return;
        mOutputCollector.collect(mMainAggregationIterator.current());
    }

    protected HashTableTapeElementInput nextMainIterator() {
        return mMainAggregationIterator.next();
    }

    protected void collectSegmentElement() {
        mOutputCollector.collectSegment(mMainAggregationIterator.currentHashCode(),
                mMainAggregationIterator.partitionHashCode(),
                segmentElementCount());
    }

    /**
     * The count announced with the segment is 1 when only one element will be emitted for it, and
     * otherwise the records the iterators hold; for example, 5 main records announce 5.
     */
    protected long segmentElementCount() {
        return (mKeysUniqueness || (mFunctor != null)) ? 1 : iteratorElementCount(); // in case of uniqueness only keys part is collected and single emitSegment operation can be still performed.
    }

    /**
     * emitSegment must run before calculate, because subclasses position their second iterator in
     * emitSegment and calculate reads it.
     */
    private void handleFunctor(final TapeElementInput aMainTapeElementInput) {
        mPendingTapeIterator = null;
        emitSegment(aMainTapeElementInput);
        calculate();
    }

    /**
     * The segment's first element is the container, and each later element's value is folded into
     * it in place, with data taken Long.BYTES past each iterator address. For example, elements at
     * 4096, 4160 and 4224 give two folds, both written under 4096. Returns true only when at least
     * one fold happened and the result was collected; false means either that the segment held one
     * element or that collecting is left to the caller.
     */
    protected boolean calculateMainIterator(final boolean aCollectResult) {
        long aContainerAddress = mMainAggregationIterator.current().address();
        if (mMainAggregationIterator.hasNext()) {
            long aNextAddress;
            do {
                aNextAddress = mMainAggregationIterator.next().address();
                accept(mMemoryContainer, aContainerAddress + Long.BYTES,
                        mMemoryContainer, aNextAddress + Long.BYTES,
                        mMemoryContainer, aContainerAddress + Long.BYTES);
            } while (mMainAggregationIterator.hasNext());
            if (aCollectResult) {
                collect(aContainerAddress, true);
                return true;
            }
        }
        return false;
    }


    /**
     * Wraps the folded container as a new element input with the header flag. The uniqueness mode
     * is first set from the key setting, overriding what setFunctor chose. The address is split
     * with the block-size mask and bit position; for example, with bit position 16 and mask
     * 0xFFFF, 0x30010 yields 0x10 and 3.
     */
    protected void collect(final long aContainerAddress, final boolean aIsHeader) {
        mHashTableTapeElementInputFactory.setUniquenessMode(mKeysUniqueness);
        mHashTableTapeElementInputFactory.setElementHeader(aIsHeader);
        mOutputCollector.collect(mHashTableTapeElementInputFactory
                .createMemoryInput(mMemoryBlockChainObjectSupplier.get(),
                        Utilities.maskLongPowerOfTwoAsInt(aContainerAddress, mMemoryContext.getBlockSizeMask()),
                        Utilities.divideLongPowerOfTwoAsInt(aContainerAddress, mMemoryContext.getBlockSizeBitPosition())));
    }

}
