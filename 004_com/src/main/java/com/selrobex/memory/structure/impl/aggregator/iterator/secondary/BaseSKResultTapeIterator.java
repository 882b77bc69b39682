/*
 * Streams the result of the current aggregation strategy as HashTableTapeElementInput elements.
 * hasNext0 prepares the element and next0 returns it. checkNext takes one of three paths, chosen
 * by the strategy. With no comparator, primary-key input passes through unchanged. With an
 * aggregated input, runs of equal neighbours are collapsed by processAggregatedInput. Otherwise a
 * segment is fed into mAggregator and its tape iterator is drained. Each strategy's output ends
 * with the zero-length SecondaryKeyDelimiter. Subclasses decide what a segment is and when input
 * runs out, through the abstract hooks.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.secondary;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.AggregationStrategy;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

abstract class BaseSKResultTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput> {

    protected final MemoryContext mMemoryContext;
    protected final ConventionalAggregator mAggregator;

    /**
     * Once true, hasNext0 returns false without calling checkNext; only resetFields clears it.
     */
    protected boolean mIterationDone;
    protected AggregationStrategy mAggregationStrategy;
    /**
     * Look-ahead element filled by nextSegmentElement; processAggregatedInput compares it with the
     * last emitted element.
     */
    protected HashTableTapeElementInput mNextElement;
    /**
     * Non-null only while the aggregator's results for the current strategy are being streamed;
     * checkIterator nulls it after emitting the delimiter.
     */
    protected ConventionalHashTableTapeIterator mSKTapeIterator;
    protected final ConventionalSegmentedTapeIterator mAggregatorMainIterator;

    protected final ObjectSupplier<AggregationPolicy> mPolicyObjectSupplier;

    private AggregationPolicy mAggregationPolicy;
    private final HashTableTapeElementInputFactory mTapeElementInputFactory;

    protected BaseSKResultTapeIterator(MemoryContext theMemoryContext,
                                       ConventionalAggregator theAggregator,
                                       ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                       ObjectSupplier<AggregationPolicy> thePolicyObjectSupplier,
                                       HashTableTapeElementInputFactory theTapeElementInputFactory) {
        mAggregator = theAggregator;
        mMemoryContext = theMemoryContext;
        mPolicyObjectSupplier = thePolicyObjectSupplier;
        mAggregatorMainIterator = theAggregatorMainIterator;
        mTapeElementInputFactory = theTapeElementInputFactory;
    }

    @Override
    public boolean hasNext0() {
        // next0 only returns what checkNext stored, so hasNext0 must run before every next0.
        return !mIterationDone && checkNext();
    }

    @Override
    public HashTableTapeElementInput next0() {
        return this.mTapeElementInput;
    }

    @Override
    public void reset0() {

        resetFields();

        mTapeElementInputFactory.reset();

        // The policy must be loaded before setAggregationStrategy(0), which reads
        // mAggregationPolicy.
        mAggregationPolicy = mPolicyObjectSupplier.get();

        setAggregationStrategy(0);

    }

    @Override
    public void close0() throws IOException {
        if (mSKTapeIterator != null) {
            mSKTapeIterator.close();
        }
        mAggregatorMainIterator.close();

        // Ends with reset0, so after closing the policy is reloaded and strategy 0 is configured
        // on the aggregator again.
        reset0();
    }

    @Override
    public void dispose0() {
        resetFields();

        mSKTapeIterator = null;
        mNextElement = null;
        mAggregationPolicy = null;

        mTapeElementInputFactory.dispose();
    }

    protected boolean checkNext() {

        // A strategy without a comparator means no grouping is done, so input is forwarded by
        // nextPKInput.
        final boolean aComparatorCondition = mAggregationStrategy.getComparator() != null;

        if (aComparatorCondition) {
            return mAggregationStrategy.isInputAggregated() ? nextAggregatedInput() :
                    nextSimpleInput();
        }
        return nextPKInput();
    }

    protected abstract boolean nextAggregatedInput();

    protected abstract boolean nextPKInput();

    /**
     * Drains an existing aggregator iterator first. Otherwise it aggregates one segment and drains
     * the iterator that aggregation produced. It returns false when the subclass reports input
     * exhausted.
     */
    private boolean nextSimpleInput() {

        if (checkIterator()) {
            return true;
        }

        if (checkAggregated()) {
            return false;
        }

        aggregateSegment();

        if (checkIterator()) {
            return true;
        }

        // Reached only if aggregating the segment left no iterator; the strategy and aggregator
        // state are cleared so the caller sees the end.
        resetFields();
        resetAggregator();

        return false;
    }

    /**
     * Reset iteration fields for next aggregation strategy.
     *
     */
    protected void resetFields() {
        mIterationDone = false;
        mTapeElementInput = null;
        mAggregationStrategy = null;
    }

    protected void aggregateSegment() {
        while (!isSegmentAggregated()) {

            aggregateNext();
        }
    }

    protected abstract void aggregateNext();

    protected abstract boolean checkAggregated();

    protected abstract boolean isSegmentAggregated();

    protected void initIterator() {
        this.mSKTapeIterator = this.mAggregator.getTapeIterator();
    }

    private void resetAggregator() {
        // restore aggregator initial state. Reset id to get the new input
        mAggregator.reset(mAggregator.getId());
    }

    /**
     * Pushes the strategy's comparator, functor with value position, and key-uniqueness flag into
     * the shared aggregator before any element is put.
     */
    protected void setAggregationStrategy(int theIndex) {
        mAggregationStrategy = mAggregationPolicy.get(theIndex);

        mAggregator.setComparator(mAggregationStrategy.getComparator());
        mAggregator.setFunctor(mAggregationStrategy.getFunctor(),
                mAggregationStrategy.getValuePosition());
        mAggregator.aggregateUniqueKeys(mAggregationStrategy.isKeyUnique());
    }

    protected void putToAggregator(TapeElementInput theTapeElementInput) {
        try {
            mAggregator.put(theTapeElementInput);
        } catch (IOException theE) {
            // Wraps the IOException so the iteration hooks, which declare none, can call this.
            throw Utilities.rethrow(theE);
        }
    }

    protected abstract boolean nextSegmentElement();

    /**
     * Emits each aggregated element. Once the iterator is exhausted it resets the aggregator and
     * returns true one last time with the delimiter, so the delimiter is always the final element.
     */
    protected boolean checkIterator() {
        if (mSKTapeIterator != null) {
            if (mSKTapeIterator.hasNext()) {
                mTapeElementInput = this.mSKTapeIterator.next();
                return true;
            }

            resetAggregator();

            mSKTapeIterator = null;
            mTapeElementInput = SecondaryKeyDelimiter.INSTANCE;
            return true;
        }
        return false;
    }

    /**
     * Skips elements equal to the previous output by the strategy's comparator. For inputs A, A, B
     * it emits cloneInput of A, skips the second A, emits cloneInput of B, then stores the
     * delimiter and returns false.
     */
    protected boolean processAggregatedInput() {
        while (nextSegmentElement()) {

            // A null or zero-length previous output (start, or just after a delimiter) means
            // nothing to compare against, so the look-ahead is always emitted.
            if (mTapeElementInput == null || mTapeElementInput.getElementLength() == 0) {
                mTapeElementInput = mNextElement.cloneInput(mTapeElementInputFactory);

                return true;
            } else if (!mAggregationStrategy.getComparator().equal(mTapeElementInput, mNextElement)) {
                mTapeElementInput = mNextElement.cloneInput(mTapeElementInputFactory);

                return true;
            }

        }

        mTapeElementInput = SecondaryKeyDelimiter.INSTANCE;
        return false;
    }

}
