/*
 * Computes, for every property p, statistics about two-step chains where a quad with property p
 * has an object that is also the subject of further quads. For each p it gathers the chain count,
 * how often each second property follows p, and a multiset of the chain end nodes, then passes
 * these to a PropertyFinishedListener. The default path merge-joins an OSP scan with an SPO scan.
 * The filtered path walks counted property–object entries limited to an ascending property
 * iterator and looks up the matching SPO rows. Both run as INIT/MOVE/CROSS/DONE state machines,
 * stepped until DONE or until the cancel supplier returns true; a cancelled run skips the final
 * report.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

import java.util.Comparator;
import java.util.function.BooleanSupplier;

public class ComputeChainStatistics {
    private final IndexReader mReader;
    private final PropertyFinishedListener mListener;
    /**
     * Stays silent unless monitor() replaces it; the computations receive whichever monitor is set
     * when compute runs.
     */
    private ProgressMonitor mMonitor = ProgressMonitor.silent();

    private ComputeChainStatistics(IndexReader theReader, PropertyFinishedListener theListener) {
        mReader = theReader;
        mListener = theListener;
    }

    /**
     * The cancel supplier is polled once per state-machine step, so cancellation takes effect
     * between steps, not inside a long cross step.
     */
    public static void compute(IndexReader theReader, PropertyFinishedListener theListener, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        new ComputeChainStatistics(theReader, theListener)
            .basic()
            .monitor(theMonitor)
            .compute(theCancel);
    }

    /**
     * Runs to completion with the builder's non-cancellable supplier and without progress output.
     */
    public static void compute(IndexReader theReader, PropertyFinishedListener theListener) {
        compute(theReader, theListener, SelectivityStatistics.Builder.NOT_CANCELLABLE, ProgressMonitor.silent());
    }

    public static ComputeChainStatistics builder(IndexReader theReader, PropertyFinishedListener theListener) {
        return new ComputeChainStatistics(theReader, theListener)
                .basic()
                .monitor(ProgressMonitor.silent());
    }

    /**
     * Configures nothing and returns this, so it can sit in a fluent chain.
     */
    public ComputeChainStatistics basic() {
        return this;
    }

    public ComputeChainStatistics monitor(ProgressMonitor theMonitor) {
        mMonitor = theMonitor;
        return this;
    }

    /**
     * Returns a new instance with the same reader and listener; its monitor starts silent and is
     * not copied from this object.
     */
    FilteredChainStatisticsBuilder filteredByLeftProperty() {
        return new FilteredChainStatisticsBuilder(mReader, mListener);
    }

    public void compute(BooleanSupplier theCancel) {
        IteratorBuilder<Quad> osp = IndexOrders.selectIterator(mReader, IndexOrder.OSPC, ID.ALL_GRAPHS, BackendCache.Disabled, new DummyCancellationPoint());
        IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, ID.ALL_GRAPHS, BackendCache.Disabled, new DummyCancellationPoint());

        // Without a PSOC order both scans are pinned to context -1L; with it they run over all
        // graphs.
        if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
            osp = osp.context(-1L);
            spo = spo.context(-1L);
        }
        // Try-with-resources closes both iterators even when the computation returns early on
        // cancellation.
        try (SkippingIterator<Quad> ospIter = osp.iterator();
            SkippingIterator<Quad> spoIter = spo.iterator()
        ) {
            new MergeJoinBasedComputation(mListener, mMonitor)
                    .compute(ospIter, spoIter, theCancel);
        }
    }

    public long getMaxProgress() {
        return (long) (mReader.estimatedSize() * 0.35);
    }

    class FilteredChainStatisticsBuilder extends ComputeChainStatistics {

        /**
         * Stays null unless properties() is called, and then compute falls back to the full merge
         * join.
         */
        SkippingLongIterator mProperties;
        /**
         * Stays -1 until properties() sets it, and it is only read as the progress maximum when
         * properties are set.
         */
        int mEstimatedNumberOfProperties = -1;

        FilteredChainStatisticsBuilder(IndexReader theReader, PropertyFinishedListener theListener) {
            super(theReader, theListener);
        }

        /**
         * Both iterators are advanced with skipTo against the PO order, so properties must come in
         * ascending order. The estimated size serves as the maximum progress; each property is one
         * step.
         */
        public FilteredChainStatisticsBuilder properties(SkippingLongIterator theProperties, int theEstimatedSize) {
            mProperties = theProperties;
            mEstimatedNumberOfProperties = theEstimatedSize;
            return this;
        }

        @Override
        public void compute(BooleanSupplier theCancel) {
            if (mProperties == null) {
                // use the default algo
                super.compute(theCancel);
            } else {
                IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, ID.ALL_GRAPHS, BackendCache.Disabled, new DummyCancellationPoint());
                if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
                    spo = spo.context(-1L);
                }

                // Chooses the counted property–object order the same way the SPO scan is chosen:
                // PO_NOC over all graphs when PSOC exists, otherwise PO pinned to context -1L.
                SkippingIterator<BinaryCount> poIter = mReader.getOrders().contains(IndexOrder.PSOC) ?
                                    IteratorBuilder.create(mReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint()).contexts(ID.ALL_GRAPHS).iterator() :
                                        IteratorBuilder.create(mReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint()).context(-1L).iterator();
                try (SkippingIterator<BinaryCount> p = poIter; SkippingIterator<Quad> s = spo.iterator()) {
                    // The cast picks this builder's own monitor field; a plain mMonitor would name
                    // the enclosing object's private field, because private fields are not
                    // inherited. mReader and mListener above do resolve to the enclosing object,
                    // which filteredByLeftProperty gave the same values.
                    new FilteredChainComputation(mListener, mProperties, ((ComputeChainStatistics) this).mMonitor, 1)
                            .compute(p, s, theCancel);
                }
            }
        }

        @Override
        public long getMaxProgress() {
            return mProperties == null ? super.getMaxProgress() : mEstimatedNumberOfProperties;
        }
    };

    /**
     * Joins OSP rows (grouped by object) with SPO rows (grouped by subject) on object == subject.
     * For each shared node it crosses the incoming properties with all outgoing rows.
     */
    private static class MergeJoinBasedComputation {

        enum State { INIT, MOVE, CROSS, DONE }

        /**
         * Current rows of the two scans; the object head is in OSP layout and is read through
         * mLeftTransformer.
         */
        private Quad mObjectHead = Quads.create(0L, 0L, 0L);
        private Quad mSubjectHead = Quads.create(0L, 0L, 0L);

        private State mState = State.INIT;

        /**
         * In this layout getX gives the object and getZ the property, and create(node, 0, 0)
         * builds a skip target at the start of a node's group.
         */
        private QuadTransformer mLeftTransformer = QuadTransformers.getTransformer(IndexOrder.OSP);
        /**
         * Only X is ever set, so skipping lands on the first SPO row whose subject is at least
         * that node.
         */
        final MutableQuad mSubjectSkipTarget = Quads.mutable(0L, 0L, 0L);

        /**
         * Scratch data for one crossed node: how often each outgoing property occurs, the outgoing
         * objects, and how often each incoming property occurs. Everything is cleared after each
         * cross step.
         */
        final LongLongMap mRightPropertyCounts  = new LongLongScatterMap(32);
        final LongArrayList mRightObjects       = new LongArrayList(64);

        final LongLongMap mLeftPredicates       = new LongLongScatterMap(32);

        private static final int CHAIN_STATISTICS_BUILD_THRESHOLD = 8192;
        private static final int CHAIN_STATISTICS_FINAL_THRESHOLD = 2024;

        /**
         * Holds one entry per incoming property. Entries are built and reset through the pool
         * callbacks; finish() runs before report walks the map.
         */
        final RestrictedStatisticsMap<PrecomputedChainStatistics> mStatistics
                = RestrictedStatisticsMap.sequentialPooled(
                        PrecomputedChainStatistics::create,
                        PrecomputedChainStatistics::reset,
                        Comparator.comparing(PrecomputedChainStatistics::getChainsCardinality),
                        CHAIN_STATISTICS_BUILD_THRESHOLD,
                        CHAIN_STATISTICS_FINAL_THRESHOLD
                );

        final PropertyFinishedListener mListener;
        final ProgressMonitor mMonitor;

        MergeJoinBasedComputation(PropertyFinishedListener theListener, ProgressMonitor theMonitor) {
            mListener = theListener;
            mMonitor = theMonitor;
        }

        /**
         * Each step runs the handler for the current state, and that handler sets the next state.
         * Statistics are emitted only on reaching DONE.
         */
        void compute(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator, BooleanSupplier theCancel) {
            while (!theCancel.getAsBoolean()) {
                switch (mState) {
                    case INIT:
                        init(theOSPIterator);
                        break;
                    case MOVE:
                        move(theOSPIterator, theSPOIterator);
                        break;
                    case CROSS:
                        cross(theOSPIterator, theSPOIterator);
                        break;
                    case DONE:
                        mStatistics.finish();
                        report();
                        return;
                }
            }
        }

        /**
         * Each end-node multiset is finished before its statistics go to the listener.
         */
        private void report() {
            mStatistics.forEach((theProperty, theStatistics) -> {
                theStatistics.getChainEndNodes().finish();
                mListener.propertyFinished(theProperty, theStatistics);
            });
        }

        /**
         * Collects the SPO rows for the shared node, then walks every OSP row that points at that
         * node. Each distinct incoming property is then credited with the collected rows.
         */
        private void cross(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
            // Caps one batch at 65535 outgoing rows: the head row plus 65534 more before the
            // break.
            final long THRESHOLD = 65535L; // (1 << Short.SIZE) - 1
            int aCount = 0;
            long aCurrentSubject = mSubjectHead.getX();
            long aCurrentObject = mLeftTransformer.getX(mObjectHead);
            boolean aComplete = true;
            // MOVE enters CROSS only when both heads sit on the same node, and an incomplete batch
            // re-aligns the OSP scan to that node.
            assert aCurrentObject == aCurrentSubject;
            mRightPropertyCounts.addTo(mSubjectHead.getY(), 1L);
            mRightObjects.add(mSubjectHead.getZ());
            // Default next state; it is overwritten with DONE when a scan ends, or with CROSS for
            // an unfinished batch.
            mState = State.MOVE;
            while (true) {
                if (!theSPOIterator.hasNext()) {
                    mState = State.DONE;
                    break;
                }
                mSubjectHead = theSPOIterator.next();
                // A row with a different subject is kept as the new SPO head for the next MOVE.
                // When the cap is hit, the row that tripped it is kept too, and it opens the next
                // batch.
                if (mSubjectHead.getX() != aCurrentSubject) {
                    break;
                } else if (++aCount >= THRESHOLD) {
                    aComplete = false;
                    break;
                }
                mRightPropertyCounts.addTo(mSubjectHead.getY(), 1L);
                mRightObjects.add(mSubjectHead.getZ());
            }
            // Consumes the whole OSP group of the node and stops on the first row of the next
            // object, which becomes the new head. Progress advances once per OSP row consumed.
            do {
                long aLeftProperty = mLeftTransformer.getZ(mObjectHead);
                mLeftPredicates.putOrAdd(aLeftProperty, 1L, 1L);
                mMonitor.increment(1);
                if (!theOSPIterator.hasNext()) {
                    mState = State.DONE;
                    break;
                }
                mObjectHead = theOSPIterator.next();
            } while (mLeftTransformer.getX(mObjectHead) == aCurrentObject);
            mLeftPredicates.forEach((com.carrotsearch.hppc.procedures.LongLongProcedure) this::updateCounts);
            mRightPropertyCounts.clear();
            mRightObjects.clear();
            mLeftPredicates.clear();
            // The batch was cut off, so the OSP scan is rewound and skipped back to this node. The
            // same incoming rows are then crossed again with the next batch of outgoing rows.
            if (!aComplete) {
                theOSPIterator.reset();
                mObjectHead = theOSPIterator.skipTo(mLeftTransformer.create(mSubjectHead.getX(), 0L, 0L));
                mState = State.CROSS;
            }
        }

        /**
         * Credits one incoming property with the current batch. Example: two incoming rows with
         * property p and outgoing rows (q1,c1), (q1,c2), (q2,c3) add 2*3 = 6 chains to p, add 4 to
         * q1 and 2 to q2, and add c1, c2 and c3 to the end nodes with weight 2 each.
         */
        private void updateCounts(long thePredicate, long theMultiplicity) {
            mStatistics.update(thePredicate,
                    theChainStatistics -> {
                        ApproximateLongMultiset aEndNodes = theChainStatistics.mChainEndNodes;
                        LongMultiset aPropertyCounts = theChainStatistics.mRightPropertyCounts;
                        theChainStatistics.mCardinality += theMultiplicity * mRightObjects.size();
                        mRightPropertyCounts.forEach((com.carrotsearch.hppc.procedures.LongLongProcedure) (key, value) -> aPropertyCounts.add(key, theMultiplicity * value));
                        mRightObjects.forEach((com.carrotsearch.hppc.procedures.LongProcedure) value -> aEndNodes.add(value, theMultiplicity));
                    });
        }

        /**
         * Leapfrogs the two scans: whichever head is on the smaller node skips forward to the
         * other's node. The loop stops on equal nodes (CROSS) or when a scan runs out (DONE).
         */
        private void move(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
            do {
                long aObjectHead = mLeftTransformer.getX(mObjectHead);
                long aSubjectHead = mSubjectHead.getX();
                if (aObjectHead > aSubjectHead) {
                    mSubjectSkipTarget.setX(aObjectHead);
                    mSubjectHead = theSPOIterator.skipTo(mSubjectSkipTarget);
                    if (mSubjectHead == null) {
                        mState = State.DONE;
                        break;
                    }
                } else if (aObjectHead < aSubjectHead) {
                    mObjectHead = theOSPIterator.skipTo(mLeftTransformer.create(aSubjectHead, 0L, 0L));
                    if (mObjectHead == null) {
                        mState = State.DONE;
                        break;
                    }
                } else {
                    mState = State.CROSS;
                    break;
                }
            } while (true);
        }

        /**
         * An empty OSP scan goes straight to DONE, which reports an empty map.
         */
        private void init(SkippingIterator<Quad> theOSPIterator) {
            if (theOSPIterator.hasNext()) {
                mObjectHead = theOSPIterator.next();
                mState = State.MOVE;
            } else {
                mState = State.DONE;
            }
        }
    }

    /**
     * Walks counted property–object entries in property order and then object order. For each
     * object it skips the SPO scan to rows with that subject, adding to the current property's
     * totals until the property changes and is reported.
     */
    private static class LookupBasedComputation {

        enum State { INIT, MOVE, CROSS, DONE }

        State mState = State.INIT;

        /**
         * Current counted entry; null before the first read, and getCurrentLeftProperty then
         * yields -1.
         */
        BinaryCount mCurrentLeft = null;
        final BinaryTransformer mLeftTransformer = BinaryTransformers.getTransformer(IndexOrder.POC);
        final MutableBinaryCount mLeftSkipTarget = BinaryCounts.mutable(0L, 0L, 0L);
        final MutableQuad mRightSkipTarget = Quads.mutable(0L, 0L, 0L);

        /**
         * Current SPO row; null means the next MOVE must skip the SPO scan to the current entry's
         * object.
         */
        Quad mCurrentRight = null;

        // mutable state
        LongLongMap mPropertyCounts;
        /**
         * Accumulators for the current property. The map and the sketch are created on the first
         * crossed row, so a property with no chains allocates nothing.
         */
        ApproximateLongMultiset mChainEndSketch;
        int mChainCardinality;

        final PropertyFinishedListener mListener;
        final ProgressMonitor mMonitor;

        /**
         * Amount added to the monitor for each report call, whether or not anything is emitted.
         */
        final long mProgressStep;

        LookupBasedComputation(PropertyFinishedListener theListener, ProgressMonitor theMonitor, long theProgressStep) {
            mListener = theListener;
            mMonitor = theMonitor;
            mProgressStep = theProgressStep;
            // Starts with empty accumulators and no current SPO row.
            reset();
        }

        State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
            mMonitor.increment(1);
            if (thePOIterator.hasNext()) {
                mCurrentLeft = thePOIterator.next();
                return State.MOVE;
            } else {
                return State.DONE;
            }
        }

        /**
         * Skipping to (property + 1, 0) lands on the first entry of the next larger property.
         */
        State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
            mLeftSkipTarget.setX(getCurrentLeftProperty() + 1);
            mLeftSkipTarget.setY(0L);
            mCurrentLeft = thePOIterator.skipTo(mLeftSkipTarget);
            return mCurrentLeft == null ? State.DONE : State.MOVE;
        }

        State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
            if (thePOIterator.hasNext()) {
                mCurrentLeft = thePOIterator.next();
                return State.MOVE;
            } else {
                return State.DONE;
            }
        }

        /**
         * Moves the entry scan forward, within the current property, to the first object not below
         * the current SPO subject. The result may fall into a later property.
         */
        State skipLeft(SkippingIterator<BinaryCount> thePOIterator) {
            mLeftSkipTarget.setX(getCurrentLeftProperty());
            mLeftSkipTarget.setY(mCurrentRight.getX());
            mCurrentLeft = thePOIterator.skipTo(mLeftSkipTarget);
            return mCurrentLeft == null ? State.DONE : State.MOVE;
        }

        /**
         * With no SPO row, it skips the SPO scan to the entry's object. With an SPO row past that
         * object, it advances the entry scan instead, handling a property change on the way.
         */
        State move(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {
            if (mCurrentRight == null) {
                mRightSkipTarget.setX(mLeftTransformer.getY(mCurrentLeft));
                mCurrentRight = theSPOIterator.skipTo(mRightSkipTarget);
                // No subject at or above this object exists, and later objects of the same
                // property are larger, so the property is finished; the rewind lets the next
                // property start from the smallest subjects.
                if (mCurrentRight == null) {
                    report(getCurrentLeftProperty());
                    resetRight(theSPOIterator);
                    return nextLeftProperty(thePOIterator);
                } else if (mCurrentRight.getX() == mLeftTransformer.getY(mCurrentLeft)) {
                    return State.CROSS;
                }
            } else {
                long aCurrentProperty = mLeftTransformer.getX(mCurrentLeft);
                mState = skipLeft(thePOIterator);
                // The entry scan ended, so the property being processed is reported here; DONE's
                // report then finds empty accumulators.
                if (mState == State.DONE) {
                    report(aCurrentProperty);
                    return State.DONE;
                }

                long aLeftProperty = mLeftTransformer.getX(mCurrentLeft);
                long aLeftObject = mLeftTransformer.getY(mCurrentLeft);
                if (aLeftProperty > aCurrentProperty) {
                    long aRightSubject = mCurrentRight.getX();
                    report(aCurrentProperty);
                    // Rewinding is needed only when the new property's first object is not beyond
                    // the SPO position; otherwise the forward skip in the next MOVE still works.
                    if (aLeftObject <= aRightSubject) resetRight(theSPOIterator);
                } else if (aLeftObject == mCurrentRight.getX()) {
                    return State.CROSS;
                } else {
                    // Entry object overshot the SPO subject, so the next MOVE skips the SPO scan
                    // forward to it.
                    mCurrentRight = null;
                }
            }
            return State.MOVE;
        }

        void resetRight(SkippingIterator<Quad> theIterator) {
            theIterator.reset();
            mCurrentRight = null;
        }

        long getCurrentLeftProperty() {
            return mCurrentLeft == null ? -1L : mLeftTransformer.getX(mCurrentLeft);
        }

        /**
         * Emits only when at least one chain was counted, then clears the accumulators and the
         * current SPO row.
         */
        void report(long theProperty) {
            mMonitor.increment(mProgressStep);
            if (mChainCardinality > 0) {
                mListener.propertyFinished(theProperty, new PrecomputedChainStatistics(mChainCardinality, new HPPCLongMultiset(mPropertyCounts), mChainEndSketch));
            }
            reset();
        }

        void reset() {
            mCurrentRight = null;
            mChainCardinality = 0;
            mChainEndSketch = null;
            mPropertyCounts = null;
        }

        /**
         * Each SPO row of the matched subject adds the entry's count to the chain total, to its
         * property's tally and, as weight, to its object in the sketch. The loop stops at the
         * first row with a larger subject.
         */
        State cross(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {
            do {
                long aRightProperty = mCurrentRight.getY();
                int aLeftCount = (int) mCurrentLeft.getCount();

                mChainCardinality += aLeftCount;
                if (mPropertyCounts == null) {
                    mPropertyCounts = new LongLongScatterMap(32);
                }
                mPropertyCounts.putOrAdd(aRightProperty, aLeftCount, aLeftCount);

                if (mChainEndSketch == null) {
                    mChainEndSketch = new SmallOptimizedMultiset<>(CountMedianMinSketch::createDefault, 128);
                }
                mChainEndSketch.add(mCurrentRight.getZ(), aLeftCount);

                if (!theSPOIterator.hasNext()) return endCross(thePOIterator, theSPOIterator);
                mCurrentRight = theSPOIterator.next();
            } while (mLeftTransformer.getY(mCurrentLeft) >= mCurrentRight.getX());
            return endCross(thePOIterator, theSPOIterator);
        }

        /**
         * Advances to the next entry. If its property differs, the previous property is reported.
         * If the SPO scan may already be past the next object, it is rewound.
         */
        State endCross(SkippingIterator<BinaryCount> thePOSIterator, SkippingIterator<Quad> theSPOIterator) {
            long aPreviousLeftProperty = getCurrentLeftProperty();
            if (nextLeftQuad(thePOSIterator) == State.DONE) {
                report(aPreviousLeftProperty);
                return State.DONE;
            }
            long aNextObject = mLeftTransformer.getY(mCurrentLeft);
            long aRightSubject = mCurrentRight.getX();
            if (getCurrentLeftProperty() > aPreviousLeftProperty) report(aPreviousLeftProperty);
            // Example: after crossing object 5 the SPO head is at subject 7. A next entry with
            // object 3 (new property) needs a rewind, while object 9 only needs a forward skip.
            if (aNextObject <= aRightSubject) resetRight(theSPOIterator);
            mCurrentRight = null;
            return State.MOVE;
        }

        void compute(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator, BooleanSupplier theCancel) {
            while (!theCancel.getAsBoolean()) {
                switch (mState) {
                    case INIT:
                        mState = initLeft(thePOIterator);
                        break;
                    case MOVE:
                        mState = move(thePOIterator, theSPOIterator);
                        break;
                    case CROSS:
                        mState = cross(thePOIterator, theSPOIterator);
                        break;
                    case DONE:
                        // Flushes whatever is still accumulated. If the last property was already
                        // reported, the counts are zero and nothing is emitted, but progress still
                        // advances by one step.
                        report(getCurrentLeftProperty());
                        return;
                }
            }
        }
    }

    /**
     * Limits the lookup to the properties yielded by mPropertyIterator. Wherever the entry scan
     * reaches a new property, it first aligns with that iterator.
     */
    private static class FilteredChainComputation extends LookupBasedComputation {

        final SkippingLongIterator mPropertyIterator;

        FilteredChainComputation(PropertyFinishedListener theListener, SkippingLongIterator thePropertyIterator,
                                 ProgressMonitor theMonitor, int theProgressStep) {
            super(theListener, theMonitor, theProgressStep);
            mPropertyIterator = thePropertyIterator;
        }

        /**
         * Leapfrogs the property iterator against the entry scan until both agree on a property.
         * Example: filter {3, 7} and entries for 2, 5, 7: the skip to 3 lands on 5, the filter
         * skips to 7, and the skip to 7 matches, giving MOVE.
         */
        State skipToNext(SkippingIterator<BinaryCount> thePOIterator) {
            long aNext;
            if (mCurrentLeft == null) {
                if (mPropertyIterator.hasNext()) {
                    aNext = mPropertyIterator.next();
                } else {
                    return State.DONE;
                }
            } else {
                aNext = mPropertyIterator.skipTo(getCurrentLeftProperty());
            }
            // Long.MIN_VALUE from the property iterator is treated as exhaustion and ends the
            // computation.
            while (aNext != Long.MIN_VALUE) {
                mCurrentLeft = thePOIterator.skipTo(BinaryCounts.create(aNext, 0L, 0L));
                if (mCurrentLeft == null) {
                    return State.DONE;
                } else if (mLeftTransformer.getX(mCurrentLeft) == aNext) {
                    return State.MOVE;
                } else {
                    aNext = mPropertyIterator.skipTo(getCurrentLeftProperty());
                }
            }
            return State.DONE;
        }

        @Override
        State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
            return skipToNext(thePOIterator);
        }

        @Override
        State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
            return skipToNext(thePOIterator);
        }

        /**
         * Steps to the next entry. If that entry belongs to another property, it is realigned with
         * the filter, so entries of unlisted properties are skipped.
         */
        @Override
        State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
            if (thePOIterator.hasNext()) {
                long aPreviousProperty = getCurrentLeftProperty();
                mCurrentLeft = thePOIterator.next();
                if (getCurrentLeftProperty() == aPreviousProperty) {
                    return State.MOVE;
                } else {
                    return skipToNext(thePOIterator);
                }
            }
            return State.DONE;
        }

        /**
         * Same skip as the base class, but landing in a later property triggers realignment with
         * the filter.
         */
        @Override
        State skipLeft(SkippingIterator<BinaryCount> thePOSIterator) {
            final BinaryCount aSkipTarget = BinaryCounts.create(
                    getCurrentLeftProperty(),
                    mCurrentRight.getX(),
                    0L
            );
            long aPreviousLeftProperty = mLeftTransformer.getX(mCurrentLeft);
            mCurrentLeft = thePOSIterator.skipTo(aSkipTarget);
            if (mCurrentLeft != null) {
                if (getCurrentLeftProperty() > aPreviousLeftProperty) {
                    return skipToNext(thePOSIterator);
                }
                return State.MOVE;
            }
            return State.DONE;
        }
    }

    /**
     * Receives each property's statistics once it is complete. The merge join emits all of them at
     * the end, while the lookup path emits each one as soon as the next property starts.
     */
    public interface PropertyFinishedListener {

        void propertyFinished(long theProperty, PrecomputedChainStatistics theStatistics);
    }
}
