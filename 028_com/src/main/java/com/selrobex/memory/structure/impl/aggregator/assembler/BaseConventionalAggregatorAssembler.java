/*
 * Runs per-segment aggregation as a resumable state machine. Each assemble call hands the
 * collector one element, plus a segment report when a segment opens, and returns false; once no
 * segment remains it returns true. A segment is either folded with the functor into its first
 * element, which is emitted, or emitted element by element, one per call, through
 * mPendingTapeIterator. resetTo must be called before assemble.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.accessor.ElementWrapper;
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

abstract class BaseConventionalAggregatorAssembler implements AggregatorAssembler {

    /**
     * Three wrappers over the same mMemoryContainer: they share one position and differ only in
     * the length each reports, read from an element's header before each functor call.
     */
    final ElementWrapper mTargetElementWrapper;

    final ElementWrapper mCurrentElementWrapper;

    final MemoryBlockChainByteReaderWriter mMemoryContainer;

    ConventionalSegmentedTapeIterator mMainAggregationIterator;

    /**
     * The iterator whose remaining elements are still to be emitted, one per assemble call; null
     * when none are pending.
     */
    ConventionalHashTableTapeIterator mPendingTapeIterator;

    AggregatorOutputCollector mOutputCollector;

    Functor mFunctor;

    /**
     * Offset of the value inside an element; accept adds it to every address so the functor sees
     * only the value part.
     */
    long mValuePosition;

    protected boolean mKeysUniqueness;

    protected final MemoryContext mMemoryContext;

    protected final HashTableTapeElementInputFactory mHashTableTapeElementInputFactory;

    private final ElementWrapper mNextElementWrapper;

    private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

    /**
     * Set by finish so later assemble calls return true at once without touching the iterators;
     * cleared by resetTo.
     */
    private boolean mDone;
    static final int ZERO_OFFSET = 0;

    BaseConventionalAggregatorAssembler(final MemoryContext theMemoryContext, final Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
        this.mMemoryContext = theMemoryContext;
        this.mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
        this.mHashTableTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        this.mMemoryContainer = new MemoryBlockChainByteReaderWriterImpl(theMemoryBlockChainObjectSupplier, theMemoryContext);
        this.mCurrentElementWrapper = new ElementWrapper(mMemoryContainer);
        this.mNextElementWrapper = new ElementWrapper(mMemoryContainer);
        this.mTargetElementWrapper = new ElementWrapper(mMemoryContainer);
    }

    @Override
    public boolean assemble() {
        // The short-circuit order matters: pending elements are drained before a new segment
        // opens, and finish runs only once no segment remains.
        return mDone || (checkElement() && checkSegment() && finish());
    }

    private boolean checkElement() {
        if (mPendingTapeIterator == null) {
            return true;
        }
        // Emits one element and reports "not done", so the caller returns for the next.
        if (mPendingTapeIterator.hasNext()) {
            mOutputCollector.collect(mPendingTapeIterator.next());
            return false;
        }
        // When the main iterator runs dry, a subclass may switch mPendingTapeIterator to another
        // iterator; the recursive call drains that one and then stops, because it is no longer the
        // main iterator.
        if (mPendingTapeIterator == mMainAggregationIterator && hasNextIterator()) {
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
    public void setFunctor(final Functor theFunctor, final long theValuePosition) {
        this.mFunctor = theFunctor;
        this.mValuePosition = theValuePosition;
        // Uniqueness mode follows the functor's associativity here, but aggregateUniqueKeys0 and
        // collect overwrite it with mKeysUniqueness.
        this.mHashTableTapeElementInputFactory.setUniquenessMode(theFunctor != null && theFunctor.isAssociative());
    }

    @Override
    public void resetTo(final ConventionalSegmentedTapeIterator theMainAggInput, final AggregatorOutputCollector theOutputCollector) {
        this.mDone = false;
        this.mPendingTapeIterator = null;
        this.mOutputCollector = theOutputCollector;
        this.mMainAggregationIterator = theMainAggInput;
        this.mMainAggregationIterator.reset();
        this.mHashTableTapeElementInputFactory.reset();
    }

    @Override
    public void setAggregationPolicy(final AggregationPolicy theAggregationPolicy) {
        // Only the first entry of the policy is used.
        setFunctor(theAggregationPolicy.get(0).getFunctor(), theAggregationPolicy.get(0).getValuePosition());
    }

    @Override
    public void aggregateUniqueKeys(final boolean theKeysUniqueness) {
        this.aggregateUniqueKeys0(theKeysUniqueness);
    }

    void aggregateUniqueKeys0(final boolean theKeysUniqueness) {
        mKeysUniqueness = theKeysUniqueness;
        this.mHashTableTapeElementInputFactory.setUniquenessMode(theKeysUniqueness);
    }

    @Override
    public void dispose() {
        this.mFunctor = null;
        this.mOutputCollector = null;
        this.mPendingTapeIterator = null;
        this.mMainAggregationIterator = null;
        this.mHashTableTapeElementInputFactory.dispose();
    }

    protected void accept(final ByteReader theOld, final long theOldAddress, final ByteReader theNew, final long theNewAddress,
                          final ByteWriter theContainer, final long theContainerAddress) {
        try {
            mFunctor.accept(theOld, theOldAddress + mValuePosition, theNew, theNewAddress + mValuePosition,
                    theContainer, theContainerAddress + mValuePosition, mMemoryContext.isUseBigEndian());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private boolean checkSegment() {
        // Takes the segment's first element. With a functor the whole segment is folded now;
        // otherwise the first element is emitted, and the rest stay pending unless keys are
        // unique.
        if (mMainAggregationIterator.nextSegment()) {
            final HashTableTapeElementInput aMainTapeElementInput = nextMainIterator();
            if (mFunctor != null) {
                handleFunctor(aMainTapeElementInput);
                return false;
            }
            emitSegment(aMainTapeElementInput);
            mPendingTapeIterator = !mKeysUniqueness ? mMainAggregationIterator : null;
            aMainTapeElementInput.reset();
            mOutputCollector.collect(aMainTapeElementInput);
            return false;
        }
        mPendingTapeIterator = null;
        return true;
    }

    protected void emitSegment(final TapeElementInput aMainTapeElementInput) {
        aMainTapeElementInput.reset();
        collectSegmentElement();
    }

    protected long iteratorElementCount() {
        return mMainAggregationIterator.recordsCount();
    }

    protected void calculate() {
        boolean aCalculateResult;
        try {
            aCalculateResult = calculateMainIterator(true);
            if (aCalculateResult) {
                return;
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // Reached only when the segment had a single element, which is emitted unchanged.
        mOutputCollector.collect(mMainAggregationIterator.current());
    }

    protected HashTableTapeElementInput nextMainIterator() {
        return mMainAggregationIterator.next();
    }

    private void collectSegmentElement() {
        mOutputCollector.collectSegment(mMainAggregationIterator.currentHashCode(),
                mMainAggregationIterator.partitionHashCode(), segmentElementCount());
    }

    private long segmentElementCount() {
        // Example: with no functor and non-unique keys, a segment of 4 records is reported as 4;
        // with a functor or unique keys it is reported as 1, the single element emitted.
        return !mKeysUniqueness && mFunctor == null ? iteratorElementCount() : 1;
    }

    private void handleFunctor(final TapeElementInput theMainTapeElementInput) {
        mPendingTapeIterator = null;
        emitSegment(theMainTapeElementInput);
        calculate();
    }

    boolean calculateMainIterator(final boolean theCollectResult) throws IOException {
        // The segment's first element is the container, and each later element is folded into it
        // in place.
        final long aContainerAddress = mMainAggregationIterator.current().address();
        if (mMainAggregationIterator.hasNext()) {
            long aNextAddress;
            do {
                aNextAddress = mMainAggregationIterator.next().address();
                mMemoryContainer.setPosition(aContainerAddress);
                // Headers are read again on every pass so each wrapper reports the length now
                // stored; current and target both read the container's header.
                mCurrentElementWrapper.mLength = mMemoryContainer.readLong();
                mMemoryContainer.setPosition(aNextAddress);
                mNextElementWrapper.mLength = mMemoryContainer.readLong();
                mMemoryContainer.setPosition(aContainerAddress);
                mTargetElementWrapper.mLength = mMemoryContainer.readLong();
                // Addresses skip the 8-byte length header, and accept then adds mValuePosition: a
                // container at 1000, a next element at 1200 and a value position of 4 give 1012
                // and 1212.
                accept(mCurrentElementWrapper, aContainerAddress + 8, mNextElementWrapper, aNextAddress + 8,
                        mTargetElementWrapper, aContainerAddress + 8);
            }
            while (mMainAggregationIterator.hasNext());
            if (theCollectResult) {
                collect(aContainerAddress, true);
                return true;
            }
        }
        // False means either no element followed the first, so nothing was folded, or the fold ran
        // but the caller asked not to collect.
        return false;
    }

    protected void collect(final long theContainerAddress, final boolean theIsHeader) {
        this.mHashTableTapeElementInputFactory.setUniquenessMode(mKeysUniqueness);
        this.mHashTableTapeElementInputFactory.setElementHeader(theIsHeader);
        // The address is split into an in-block offset (masked) and a block index (shifted); with
        // mask 4095 and bit position 12, address 8200 becomes offset 8 in block 2.
        mOutputCollector.collect(this.mHashTableTapeElementInputFactory.createMemoryInput(mMemoryBlockChainObjectSupplier.get(),
                Utilities.maskLongPowerOfTwoAsInt(theContainerAddress, mMemoryContext.getBlockSizeMask()),
                Utilities.divideLongPowerOfTwoAsInt(theContainerAddress, mMemoryContext.getBlockSizeBitPosition())));
    }
}
