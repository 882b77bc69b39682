/*
 * Walks every segment of the main iterator and, inside each, every aggregation strategy of the
 * policy. The iteration order is segment-major: with two segments and two strategies it is s1/k0,
 * s1/k1, s2/k0, s2/k1, then finish. The three flags form a small state machine. checkSegment and
 * checkStrategy pick the current pair, and the base class streams that pair's output.
 * mStrategyProcessed marks the pair as used up so checkNext moves on.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.secondary;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

/**
 *
 * Such iterator is used for primary keys with more than one segment.
 * Segments read one by one to aggregate appropriate values by required aggregation strategies.
 * Each next call switch segment and next strategy during iteration.
 *
 */
public final class MultiSKResultTapeIterator extends BaseSKResultTapeIterator implements ConventionalHashTableTapeIterator {

    /**
     * True while the main iterator is positioned on a segment that still has strategies to run.
     */
    private boolean mActiveSegment;
    private boolean mActiveStrategy;
    /**
     * Set once the current segment/strategy pair has emitted its delimiter; the next call for that
     * pair returns false.
     */
    private boolean mStrategyProcessed;
    /**
     * Index of the next strategy to apply; it is reset to 0 whenever a new segment starts.
     */
    private int mAggregationStrategyIndex;

    public MultiSKResultTapeIterator(MemoryContext theMemoryContext,
                                     ConventionalAggregator theAggregator,
                                     ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                     ObjectSupplier<AggregationPolicy> thePolicyObjectSupplier,
                                     MemoryBlockChainFactory theMemoryBlockChainFactory) {

        super(theMemoryContext, theAggregator, theAggregatorMainIterator, thePolicyObjectSupplier,
                new DefaultHashTableTapeElementInputFactory(theMemoryContext,
                        theMemoryBlockChainFactory));
    }

    @Override
    protected boolean checkNext() {
        // A false result means the current pair is used up, so the strategy flags are cleared and
        // check is retried once to open the next strategy or segment.
        if (check()) {
            return true;
        }
        mActiveStrategy = false;
        mStrategyProcessed = false;
        return check();
    }

    @Override
    protected boolean nextPKInput() {
        // Forwards the segment's elements, then the delimiter once, then false.
        if (mStrategyProcessed) {
            return false;
        } else if (mAggregatorMainIterator.hasNext()) {
            mTapeElementInput = mAggregatorMainIterator.next();
        } else {
            mTapeElementInput = SecondaryKeyDelimiter.INSTANCE;
            mStrategyProcessed = true;
        }
        return true;
    }

    @Override
    protected boolean nextAggregatedInput() {
        if (mStrategyProcessed) {
            return false;
        } else if (!processAggregatedInput()) {
            mStrategyProcessed = true;
        }
        return true;
    }

    @Override
    protected boolean checkAggregated() {
        return mStrategyProcessed;
    }

    @Override
    protected boolean isSegmentAggregated() {
        // Advancing here means aggregateNext puts the element just read, via current(), into the
        // aggregator.
        return !nextSegmentElement();
    }

    @Override
    protected boolean nextSegmentElement() {
        if (mAggregatorMainIterator.hasNext()) {
            mNextElement = mAggregatorMainIterator.next();
            return true;
        }

        return false;
    }

    @Override
    protected void aggregateNext() {
        putToAggregator(mAggregatorMainIterator.current());
    }

    @Override
    protected void aggregateSegment() {
        super.aggregateSegment();
        // Marks the pair processed before streaming, so that after the aggregator iterator is
        // drained checkAggregated stops the pair.
        mStrategyProcessed = true;
        initIterator();
    }

    @Override
    public void reset0() {

        super.reset0();

        mActiveSegment = false;
        mActiveStrategy = false;

        mStrategyProcessed = false;
        mAggregationStrategyIndex = 0;

        mAggregatorMainIterator.reset();
    }

    private boolean checkSegment() {

        if (mActiveSegment) {
            return true;
        }

        if (nextSegment()) {
            mActiveSegment = true;
            return true;
        }

        return false;
    }

    private boolean checkStrategy() {
        if (mActiveStrategy) {
            return true;
        }

        if (nextStrategy()) {
            // Rewinds to the segment start, so each strategy reads the same segment from its first
            // element.
            mAggregatorMainIterator.resetSegment();
            return true;
        }

        mActiveSegment = false;
        mAggregationStrategyIndex = 0;

        // With all strategies done, moves to the next segment and starts at strategy 0. If no
        // segment remains, finish ends iteration.
        return (checkSegment() && nextStrategy()) || finish();
    }

    private boolean nextSegment() {
        if (mAggregatorMainIterator.nextSegment()) {
            mActiveSegment = true;
            return true;
        }

        return false;
    }

    private boolean nextStrategy() {

        if (mAggregationStrategyIndex >= getStrategiesCount()) {
            return false;
        }

        setAggregationStrategy(mAggregationStrategyIndex);

        mActiveStrategy = true;
        mAggregationStrategyIndex++;

        return true;
    }

    private boolean check() {
        return checkSegment() && checkStrategy() && super.checkNext();
    }

    private int getStrategiesCount() {
        // Reads the count from a freshly supplied policy, not from the one the base class holds.
        return mPolicyObjectSupplier.get().aggregationStrategiesCount();
    }

    private boolean finish() {
        mIterationDone = true;
        mActiveSegment = false;
        mActiveStrategy = false;
        return false;
    }

}
