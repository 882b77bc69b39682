/*
 * Iterates one stream whose segments are produced by an AggregatorAssembler. reset0 registers this
 * object as the assembler's output collector. Each assemble() call pushes elements through collect
 * and segment boundaries through collectSegment. collect routes an element by strategy: it becomes
 * the direct output, is put into the aggregator, or becomes the look-ahead. The boolean flags
 * record where a segment ends. An element collected after the boundary is kept pending for the
 * next segment. assemble() returning true is treated as end of input.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.secondary;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

/**
 *
 * Such iterator is used for simple key with a single segment. It's being collecting segment
 * from collector which reads records from source by PK while no EOF reached.
 * Segment collected and then checked with each available aggregation strategies.
 *
 */
public class SingleSKResultTapeIterator extends BaseSKResultTapeIterator implements AggregatorOutputCollector,
        ConventionalHashTableTapeIterator {

    /**
     * Set at a segment boundary or at end of input; while set, newly collected elements are held
     * as pending.
     */
    private boolean mSegmentDone;
    private boolean mAssemblingDone;
    /**
     * The first collectSegment of a pass is ignored; later ones mark real boundaries.
     */
    private boolean mFirstSegmentDone;

    private final AggregatorAssembler mAssembler;
    /**
     * Element that arrived after a boundary; it is fed to the next segment before the assembler is
     * advanced again.
     */
    protected HashTableTapeElementInput mPendingElement;

    public SingleSKResultTapeIterator(MemoryContext theMemoryContext,
                                      AggregatorAssembler theAssembler,
                                      ConventionalAggregator theAggregator,
                                      ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                      ObjectSupplier<AggregationPolicy> thePolicyObjectSupplier) {
        this(theMemoryContext, theAssembler, theAggregator, theAggregatorMainIterator,
                thePolicyObjectSupplier,
                new DefaultHashTableTapeElementInputFactory(theMemoryContext));
    }

    protected SingleSKResultTapeIterator(MemoryContext theMemoryContext,
                                         AggregatorAssembler theAssembler,
                                         ConventionalAggregator theAggregator,
                                         ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                         ObjectSupplier<AggregationPolicy> thePolicyObjectSupplier,
                                         HashTableTapeElementInputFactory theTapeElementInputFactory) {

        super(theMemoryContext, theAggregator, theAggregatorMainIterator, thePolicyObjectSupplier,
                theTapeElementInputFactory);

        mAssembler = theAssembler;
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {

        if (!mFirstSegmentDone) {
            mFirstSegmentDone = true;
            return;
        }

        //init iterator to allow check hasNext at current aggregation strategy iteration
        if (!mAggregationStrategy.isInputAggregated() && mAggregationStrategy.getComparator() != null) {
            initIterator();
        }

        mSegmentDone = true;
    }

    @Override
    public void collect(HashTableTapeElementInput theTapeElementInput) {

        if (mSegmentDone) {
            mPendingElement = theTapeElementInput;
            return;
        }

        // Without a comparator the element is output as-is; nextPKInput returns it on the same
        // call.
        if (mAggregationStrategy.getComparator() == null) {
            mTapeElementInput = theTapeElementInput;
        } else if (!mAggregationStrategy.isInputAggregated()) {
            putToAggregator(theTapeElementInput);
        } else {
            mNextElement = theTapeElementInput;
        }
    }

    @Override
    public void reset0() {
        super.reset0();
        mIterationDone = false;
        mAssemblingDone = false;
        // Registers this object as the collector for the main iterator, so assemble() calls back
        // into collect and collectSegment.
        mAssembler.resetTo(mAggregatorMainIterator, this);
    }

    @Override
    public void dispose0() {
        super.dispose0();
        mAssembler.dispose();
    }

    @Override
    protected boolean nextPKInput() {
        if (mAssemblingDone) {
            return false;
        } else if (mPendingElement != null) {
            mTapeElementInput = mPendingElement;
            mPendingElement = null;
        } else if (mAssembler.assemble()) {
            mSegmentDone = true;
            mAssemblingDone = true;
            mTapeElementInput = SecondaryKeyDelimiter.INSTANCE;
        } else if (mSegmentDone) {
            mSegmentDone = false;
            mTapeElementInput = SecondaryKeyDelimiter.INSTANCE;
        }
        return true;
    }

    @Override
    protected boolean nextAggregatedInput() {
        do {
            if (!mSegmentDone) {
                processAggregatedInput();
                return true;
            }
            mSegmentDone = false;
        } while (!mAssemblingDone);

        resetFields();
        return false;
    }

    @Override
    protected void aggregateSegment() {

        // The pending element belongs to the segment about to be aggregated, so it goes in first.
        if (mPendingElement != null) {
            putToAggregator(mPendingElement);
            mPendingElement = null;
        }

        mSegmentDone = false;

        super.aggregateSegment();

        mSegmentDone = true;
    }

    @Override
    protected void aggregateNext() {
        //the collector puts the inputs into the aggregator; only advance the assembler here
        nextSegmentElement();
    }

    @Override
    protected boolean checkAggregated() {
        if (mAssemblingDone) {
            mIterationDone = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean isSegmentAggregated() {
        return mSegmentDone;
    }

    @Override
    protected void resetFields() {
        mSegmentDone = false;
        mPendingElement = null;

        mFirstSegmentDone = false;
        super.resetFields();
    }

    @Override
    protected boolean nextSegmentElement() {
        if (mSegmentDone) {
            return false;
        }

        if (checkPending()) {
            return true;
        }

        if (mAssembler.assemble()) {
            // Simple strategies stream the aggregator only after the last segment has been
            // collected.
            if (!mAggregationStrategy.isInputAggregated()) {
                initIterator();
            }
            mSegmentDone = true;
            mAssemblingDone = true;
        }

        return !mSegmentDone;
    }

    /**
     * Only in aggregated mode does a pending element become the look-ahead; simple mode feeds it
     * in aggregateSegment.
     */
    private boolean checkPending() {
        if (mAggregationStrategy.isInputAggregated() && mPendingElement != null) {
            mNextElement = mPendingElement;
            mPendingElement = null;
            return true;
        }
        return false;
    }
}
