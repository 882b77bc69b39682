/*
 * Estimates, for every characteristic set, how often each object value occurs among the set's
 * subjects. The sets come from SubjectCentricEmptyCharacteristicSetComputation and are grouped
 * into portions. Five worker tasks pull portions from a shared queue and merge each set's sorted
 * subject stream against an SO-ordered scan, taken from the SOC binary index when one can be
 * selected and from the SPOC ternary index otherwise. Workers pass (set, object-count map) pairs
 * through a bounded queue to one persister thread. A pair with null fields ends that stream, and
 * compute joins the persister before returning.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectCentricCharacteristicSetsComputation {

    protected static final Logger LOGGER = LoggerFactory
            .getLogger(SubjectCentricCharacteristicSetsComputation.class);

    /**
     * Most characteristic sets one portion may hold.
     */
    private static final int MAX_CHAR_SET_PORTION = 100;

    /**
     * Cap on a portion's estimated object occurrences, where each set contributes its
     * distinct-subject count times the average objects per subject.
     */
    private static final int MAX_NUMBER_OF_OBJECTS = 50000;

    /**
     * Number of worker tasks submitted; they share one portion queue, so each stops when that
     * queue is empty.
     */
    private static final int THREAD_NUMBER = 5;


    public void compute(IndexReader theConnection, AbstractCharacteristicSets theCharSets,
            ProgressMonitor theMonitor) {

        // The binary worker variant is used only when an SOC order can be selected; otherwise
        // workers read the SPOC ternary index.
        boolean aUseBinaryBuilder = com.selrobex.drasator.index.IndexOrders.selectOrder(
                theConnection, com.selrobex.drasator.index.IndexOrder.SOC) != null;

        
        // The S and SO cardinalities give the average number of objects per subject used to size
        // portions.
        long aSizeS = EstimateCardinality.getCardinality(theConnection,
                com.selrobex.drasator.index.IndexOrder.S);
        long aSizeSO = EstimateCardinality.getCardinality(theConnection,
                com.selrobex.drasator.index.IndexOrder.SO);

        final Collection<AbstractCharacteristicSet> aCharSets = new SubjectCentricEmptyCharacteristicSetComputation()
                .compute(theConnection, theCharSets, theMonitor);

        BlockingQueue<List<AbstractCharacteristicSet>> aCSetPortions;
        aCSetPortions = splitIntoPortions(aCharSets, aSizeS, aSizeSO);

        // Capacity 10 makes workers block when the persister falls behind, which bounds how many
        // finished count maps are held at once.
        BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> aObjCountQueue = new LinkedBlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>>(
                10);

        final ObjectCountPersisterTask aObjCountTask = new ObjectCountPersisterTask(theCharSets,
                aObjCountQueue, theMonitor);

        // The persister is started before the workers so the bounded queue is drained while they
        // run.
        Thread aObjCountThread = new Thread(aObjCountTask, "Drasator.Stats.ObjCountPersister");
        aObjCountThread.start();

        Timer t = new Timer("char_set_obj.compute");
        t.start();
        try {
            ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

            for (int i = 0; i < THREAD_NUMBER; i++) {
                ComputeObjectCounts aTask;
                if (aUseBinaryBuilder) {
                    aTask = new ComputeObjectCountsWithBinaryIndex(theConnection, theCharSets,
                            aCSetPortions, theMonitor, aObjCountQueue);
                } else {
                    aTask = new ComputeObjectCountsWithTernaryIndex(theConnection, theCharSets,
                            aCSetPortions, theMonitor, aObjCountQueue);
                }
                aGroup.add(aTask);
            }
            // Blocks until every worker task has returned; a worker exception surfaces here as
            // ExecutionException.
            aGroup.executeAndWait();
        } catch (InterruptedException e) {
            endOfStream(aObjCountQueue);
            t.stop();
            throw new RuntimeException("Parallel statistics computations failed", e);
        } catch (ExecutionException e) {
            endOfStream(aObjCountQueue);
            t.stop();
            throw new RuntimeException("Parallel statistics computations failed", e);
        } finally {
            // The finally block posts the end marker on every path, so the persister's take loop
            // ends even when a worker fails.
            endOfStream(aObjCountQueue);
        }

        // Joining the persister ensures every count map has been attached and added to theCharSets
        // before compute returns.
        waitTillTheObjectCountThreadStops(aObjCountThread);
        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());
    }

    private void endOfStream(
            BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> theObjCountQueue) {
        // The put blocks while the queue is full and ignores interrupts, so the marker is
        // delivered even on an interrupted thread.
        Uninterruptibles.putUninterruptibly(theObjCountQueue, Pair.create((AbstractCharacteristicSet) null,
                (LongIntOpenHashMap) null));
    }

    private void waitTillTheObjectCountThreadStops(Thread theObjCountThread) {
        Uninterruptibles.joinUninterruptibly(theObjCountThread);
    }

    private BlockingQueue<List<AbstractCharacteristicSet>> splitIntoPortions(
            Collection<AbstractCharacteristicSet> theCharSets, long theSIndexSize,
            long theSOIndexSize) {
        // Integer division: with S = 1000 and SO = 5000 this gives 5 objects per subject; an empty
        // S index gives 0, making every set's estimate 0.
        long aObjNumPerSubj = theSIndexSize == 0 ? 0 : theSOIndexSize / theSIndexSize;

        List<List<AbstractCharacteristicSet>> aPortions = Lists.newArrayList();
        long aObjCountAcc = 0l;
        long aCurrPortionSize = 0l;
        aPortions.add(Lists.<AbstractCharacteristicSet> newArrayList());
        for (AbstractCharacteristicSet aCSet : theCharSets) {
            List<AbstractCharacteristicSet> aNextPortion = null;
            long aSetObjCount = aCSet.getDistinct() * aObjNumPerSubj;
            // With 5 objects per subject, sets of 4000 subjects each estimate 20000, so the third
            // such set (60000 > 50000) opens a new portion. A zero accumulator always joins, so a
            // set whose estimate alone exceeds the cap still goes in, and with all estimates 0
            // every set lands in one portion.
            if ((aObjCountAcc + aSetObjCount <= MAX_NUMBER_OF_OBJECTS && aCurrPortionSize < MAX_CHAR_SET_PORTION)
                    || aObjCountAcc <= 0) {
                aNextPortion = aPortions.get(aPortions.size() - 1);
                aObjCountAcc += aSetObjCount;
                aCurrPortionSize++;
            } else {
                aNextPortion = Lists.newArrayList();
                aPortions.add(aNextPortion);
                aObjCountAcc = aSetObjCount;
                aCurrPortionSize = 1l;
            }
            aNextPortion.add(aCSet);
        }
        // The queue is pre-filled with all portions in creation order and sized exactly to them;
        // workers only poll from it.
        return new ArrayBlockingQueue<List<AbstractCharacteristicSet>>(aPortions.size(), false,
                aPortions);
    }

    /**
     * Worker that scans the SOC binary index directly.
     */
    private static class ComputeObjectCountsWithBinaryIndex extends ComputeObjectCounts {

        public ComputeObjectCountsWithBinaryIndex(IndexReader theConnection,
                AbstractCharacteristicSets theAllSets,
                BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                ProgressMonitor theBuildMonitor,
                BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> theObjCountQueue) {
            super(theConnection, com.selrobex.drasator.index.IndexOrders.selectOrder(theConnection,
                    com.selrobex.drasator.index.IndexOrder.SOC), theAllSets, thePortions,
                    theBuildMonitor, theObjCountQueue);
        }

        @Override
        protected void initIterator() {
            // A fresh iterator is opened for each portion because each portion's merge starts
            // again from the lowest subject.
            mSOIter = mReader.getBinaryIndex(mOrder).iterator();
        }
    }

    private static class ComputeObjectCountsWithTernaryIndex extends ComputeObjectCounts {

        public ComputeObjectCountsWithTernaryIndex(IndexReader theConnection,
                AbstractCharacteristicSets theAllSets,
                BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                ProgressMonitor theBuildMonitor,
                BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> theObjCountQueue) {
            super(theConnection, com.selrobex.drasator.index.IndexOrders.selectOrder(theConnection,
                    com.selrobex.drasator.index.IndexOrder.SPOC), theAllSets, thePortions,
                    theBuildMonitor, theObjCountQueue);
        }

        @Override
        protected void initIterator() {
            mSOIter = SkippingIterators.wrap(Iterators.transform(mReader.getTernaryIndex(mOrder)
                    .iterator(), SPO_TO_SO), IndexComparators.Binary
                    .get(com.selrobex.drasator.index.IndexOrder.SO));
            // Adapts the SPOC ternary iterator into a BinaryCount stream so the shared merge loop
            // can consume it unchanged.
            mSOIter = new AbstractSkippingIterator<BinaryCount>(null) {
                final SkippingIterator<Quad> mBase = mReader.getTernaryIndex(mOrder).iterator();

                final MutableQuad mQuad = Quads.mutable(0l, 0l, 0l);

                // Copies the quad's Z into X, its X into Y and its context into one reused mutable
                // count, so a returned value is overwritten by the next call.
                final Function<Quad, BinaryCount> SPO_TO_SO = new Function<Quad, BinaryCount>() {
                    MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1, 0);

                    @Override
                    public BinaryCount apply(Quad theQuad) {
                        mCount.setX(theQuad.getZ());
                        mCount.setY(theQuad.getX());
                        mCount.setContext(theQuad.getContext());
                        return mCount;
                    }
                };

                public boolean hasNext() {
                    return mBase.hasNext();
                }

                public BinaryCount next() {
                    return SPO_TO_SO.apply(mBase.next());
                }

                @Override
                public BinaryCount skipTo(BinaryCount theElement) {
                    // Only X of the reused skip quad is set to the target subject; its other
                    // fields stay as initialised.
                    mQuad.setX(mSOTrans.getX(theElement));
                    Quad aQuad = mBase.skipTo(mQuad);
                    return aQuad == null ? null : SPO_TO_SO.apply(aQuad);
                }
            };
        }

        private static Function<Quad, BinaryCount> SPO_TO_SO = new Function<Quad, BinaryCount>() {
            MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1, 0);

            @Override
            public BinaryCount apply(Quad theQuad) {
                mCount.setX(theQuad.getZ());
                mCount.setY(theQuad.getX());
                mCount.setContext(theQuad.getContext());
                return mCount;
            }
        };
    }

    /**
     * Worker that takes portions until none remain and produces one object-count map per set in
     * each portion.
     */
    private static abstract class ComputeObjectCounts implements Callable<Object> {

        /**
         * Once a set's map holds more distinct objects than this, scanning for that set stops and
         * its counts are extrapolated; it also caps the initial map capacity.
         */
        private final static int MAX_SIZE_OF_OBJECT_COUNT_MAP = 1000000;

        protected final IndexReader mReader;

        private final AbstractCharacteristicSets mAllSets;

        private final BlockingQueue<List<AbstractCharacteristicSet>> mPortions;

        private final ProgressMonitor mMonitor;

        private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> mObjCountQueue;

        protected final IndexOrder mOrder;

        /**
         * Reads subject (X) and object (Y) from SO-ordered counts and builds skip targets.
         */
        protected final BinaryTransformer mSOTrans;

        /**
         * Current SO-ordered scan, reopened by initIterator for every portion.
         */
        protected SkippingIterator<BinaryCount> mSOIter;

        public ComputeObjectCounts(
                IndexReader theConnection,
                IndexOrder theOrder,
                AbstractCharacteristicSets theAllSets,
                BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                ProgressMonitor theBuildMonitor,
                BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> theObjCountQueue) {

            mReader = theConnection;
            mOrder = IndexOrders.selectOrder(mReader, theOrder);

            mSOTrans = BinaryTransformers.getTransformer(IndexOrder.SO);

            mAllSets = theAllSets;
            mPortions = thePortions;
            mMonitor = theBuildMonitor;
            mObjCountQueue = theObjCountQueue;
        }

        protected abstract void initIterator();

        @Override
        public Object call() throws Exception {

            List<AbstractCharacteristicSet> aPortion = null;
            // poll does not block, so a null result means every portion has been taken and this
            // worker returns.
            while ((aPortion = mPortions.poll()) != null) {
                initIterator();

                // One forward SO scan is shared by all sets of the portion, because their subjects
                // are visited in ascending order across sets.
                BinaryCount aSOQuad = mSOIter.next();

                // Parallel arrays indexed by a set's position in the portion.
                LongIterator[] aSubjIters = new LongIterator[aPortion.size()];
                long[] aSubjects = new long[aPortion.size()];
                LongIntOpenHashMap[] aObjCountMaps = new LongIntOpenHashMap[aPortion.size()];
                long[] aProgress = new long[aPortion.size()];
                int[] aNumOfSubjectsProcessed = new int[aPortion.size()];

                for (int i = 0; i < aPortion.size(); i++) {
                    AbstractCharacteristicSet aSet = aPortion.get(i);

                    aSubjIters[i] = mAllSets.subjectIterator(aSet);
                    // aSubjects holds each set's current subject; Long.MAX_VALUE later marks an
                    // exhausted set.
                    aSubjects[i] = aSubjIters[i].next();
                    aObjCountMaps[i] = new LongIntOpenHashMap((int) Math.min(aSet.getDistinct(),
                            MAX_SIZE_OF_OBJECT_COUNT_MAP));

                    // A set's distinct count is credited to the monitor once, when the set is
                    // exhausted.
                    aProgress[i] = aSet.getDistinct();
                }

                int aCSIndex = -1;
                // K-way merge: always handles the smallest pending subject across sets, so the SO
                // scan only moves forward; it ends when every entry is Long.MAX_VALUE and the
                // search returns -1.
                while ((aCSIndex = getTheSmallestSubject(aSubjects)) >= 0) {
                    long aSubj = aSubjects[aCSIndex];
                    LongIntOpenHashMap aObjCountMap = aObjCountMaps[aCSIndex];

                    // Once the SO scan is exhausted no remaining subject can have objects, and the
                    // maps are queued as they stand.
                    if (aSOQuad == null) {
                        break;
                    }

                    // Jumps ahead to the first SO entry whose subject is at least aSubj; for
                    // example, a scan at subject 7 and a target of 12 skips using (12, 0, 0).
                    if (mSOTrans.getX(aSOQuad) < aSubj) {
                        BinaryCount aSkipTarget = mSOTrans.create(aSubj, 0, 0);
                        aSOQuad = mSOIter.skipTo(aSkipTarget);
                        if (aSOQuad == null) {
                            break;
                        }
                    }

                    // Incremented once per subject visited for this set. This value is the
                    // divisor used in extrapolateCounts.
                    ++aNumOfSubjectsProcessed[aCSIndex];

                    // After a skip, X may exceed aSubj, meaning this subject has no SO entries and
                    // only the set's subject pointer advances.
                    if (mSOTrans.getX(aSOQuad) <= aSubj) {

                        // Sums counts per object over the subject's consecutive SO entries; lget
                        // and lset act on the slot located by the preceding containsKey.
                        while (aSOQuad != null && mSOTrans.getX(aSOQuad) == aSubj) {
                            long aObj = mSOTrans.getY(aSOQuad);
                            int aObjCount = (int) aSOQuad.getCount();
                            int aCount = 0;

                            if (aObjCountMap.containsKey(aObj)) {
                                aCount = aObjCountMap.lget() + aObjCount;
                                aObjCountMap.lset(aCount);
                            } else {
                                aObjCountMap.put(aObj, aObjCount);
                            }

                            aSOQuad = mSOIter.hasNext() ? mSOIter.next() : null;

                            // Nulling the subject iterator makes updateTheSmallestSubject mark
                            // this set exhausted right after its counts are scaled up.
                            if (aObjCountMap.size() > MAX_SIZE_OF_OBJECT_COUNT_MAP) {
                                aSubjIters[aCSIndex] = null;
                                extrapolateCounts(aObjCountMap, aNumOfSubjectsProcessed[aCSIndex],
                                        aPortion.get(aCSIndex).getDistinct());
                                break;
                            }
                        }
                    }
                    updateTheSmallestSubject(aSubjects, aSubjIters, aCSIndex, aProgress, mMonitor);
                }

                for (int i = 0; i < aPortion.size(); i++) {
                    // Blocks while the persister queue holds 10 pairs.
                    mObjCountQueue.put(Pair.create(aPortion.get(i), aObjCountMaps[i]));
                }
            }

            return null;
        }

        /**
         * Scales every allocated count above 1 by the truncated ratio of total to processed
         * subjects, writing straight into the map's internal arrays; for example, 100 of 250
         * subjects gives factor 2, turning a count of 3 into 6 and leaving counts of 1 unchanged.
         */
        void extrapolateCounts(LongIntOpenHashMap theObjCountMap,
                int theNumOfSubjectsProcessed, long theTotalNumberOfSubjects) {
            int[] values = theObjCountMap.values;
            boolean[] states = theObjCountMap.allocated;

            // adjust estimates
            for (int i = 0; i < states.length; i++) {
                if (states[i]) {
                    values[i] = values[i] == 1 ? values[i] : values[i]
                            * (int) ((1.0 * theTotalNumberOfSubjects / theNumOfSubjectsProcessed));
                }
            }

        }

        /**
         * Linear scan for the index of the minimum subject; ties keep the lowest index and -1 is
         * returned when all entries are Long.MAX_VALUE.
         */
        private int getTheSmallestSubject(long[] theSubjects) {
            int aIndex = -1;
            long aSubj = Long.MAX_VALUE;
            for (int i = 0; i < theSubjects.length; i++) {
                if (theSubjects[i] < aSubj) {
                    aIndex = i;
                    aSubj = theSubjects[i];
                }
            }
            return aIndex;
        }

        /**
         * Advances the set to its next subject, or marks it exhausted and reports its distinct
         * count as progress.
         */
        private void updateTheSmallestSubject(long[] theSubjects, LongIterator[] theSubjIters,
                int thePrevIndex, long[] theProgress, ProgressMonitor aMonitor) {
            if (theSubjIters[thePrevIndex] != null && theSubjIters[thePrevIndex].hasNext()) {
                theSubjects[thePrevIndex] = theSubjIters[thePrevIndex].next();
            } else {
                theSubjects[thePrevIndex] = Long.MAX_VALUE;
                aMonitor.increment(theProgress[thePrevIndex]);
            }
        }

    }

    /**
     * Single consumer of the count queue; since only this thread attaches maps and calls
     * mCharSets.add, those updates happen one at a time.
     */
    private static class ObjectCountPersisterTask implements Runnable {

        private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> mQueue;

        private final AbstractCharacteristicSets mCharSets;

        private final ProgressMonitor mMonitor;

        ObjectCountPersisterTask(
                AbstractCharacteristicSets theCharSets,
                BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> theObjCountQueue,
                ProgressMonitor theMonitor) {
            mQueue = theObjCountQueue;
            mCharSets = theCharSets;
            mMonitor = theMonitor;
        }

        @Override
        public void run() {
            Pair<AbstractCharacteristicSet, LongIntOpenHashMap> aNextPair;
            try {
                Timer t = new Timer("char_set_obj.persist");
                // take blocks until a pair arrives; a pair whose first field is null ends the
                // loop, and the timer covers only storing time.
                while ((aNextPair = mQueue.take()).first != null) {
                    t.start();
                    aNextPair.first.setObjectCounts(aNextPair.second);
                    mCharSets.add(aNextPair.first);
                    mMonitor.increment(aNextPair.first.getDistinct());
                    t.stop();
                }
                LOGGER.debug("{} finished in {}", t.getName(), t.format());
            } catch (InterruptedException e) {
                // ignore
                System.out.println("interrupted");
            }
        }

    }
}
