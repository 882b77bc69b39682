/*
 * Fills each characteristic set with per-object occurrence counts by merging the sets' subject
 * lists against a subject-ordered subject/object index. compute first builds the sets and binds
 * their subjects, splits them into a pre-filled queue of portions, then runs several
 * ComputeObjectCounts workers that each drain portions until none remain. Workers never store maps
 * on the sets themselves: they pass object-count maps through a bounded queue to one persister
 * thread, which stores them and adds finished sets to the collection. The end marker is queued
 * only after the workers have returned, and the persister is joined last so queued maps are stored
 * before compute returns.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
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
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectCentricCharacteristicSetsComputation {

    protected static final Logger LOGGER = LoggerFactory.getLogger(SubjectCentricCharacteristicSetsComputation.class);

    /**
     * Caps a portion at roughly this many sets; the check runs before the increment, so the first
     * portion can reach 101 sets and later ones 102, since the counter restarts at 0 with one set
     * already placed.
     */
    private final static int MAX_CHAR_SET_PORTION = 100;
    /**
     * Upper bound on a portion's estimated object total (distinct subjects times average objects
     * per subject); a single set above it still gets a portion of its own.
     */
    private final static int MAX_NUMBER_OF_OBJECTS = 50000;
    /**
     * Number of parallel {@link ComputeObjectCounts} tasks.
     */
    private static final int THREAD_NUMBER = 5;

    public void compute(final IndexReader theConnection,
                        final AbstractCharacteristicSets theCharSets,
                        ProgressMonitor theMonitor) {

        // The SOC binary index, when present, already yields subject/object pairs with counts;
        // otherwise workers adapt the SPOC ternary index, where each triple counts once.
        boolean aUseBinaryBuilder = IndexOrders.selectOrder(theConnection, IndexOrder.SOC) != null;

        // Cardinality estimates of subjects and of subject/object pairs; their ratio is the
        // average objects per subject used to size portions, and the cast drops any fraction.
        long aSizeS = (long) EstimateCardinality.getCardinality(theConnection, IndexOrder.S).value();
        long aSizeSO = (long) EstimateCardinality.getCardinality(theConnection, IndexOrder.SO).value();

        // Sets are built and their subjects bound before any worker starts, because workers read
        // each set's subjects through subjectIterator.
        Collection<AbstractCharacteristicSet> aCharSets = new SubjectCentricEmptyCharacteristicSetComputation().compute(theConnection, theCharSets, theMonitor);

        BlockingQueue<List<AbstractCharacteristicSet>> aCSetPortions = splitIntoPortions(aCharSets, aSizeS, aSizeSO);

        // initiate object-count persister thread
        BlockingQueue<ObjectCountPersistEntry> aObjCountQueue = new LinkedBlockingQueue<>(10);
        // The queue holds at most 10 entries, so workers block on put when the persister falls
        // behind, which bounds how many large maps wait in memory at once.
        ObjectCountPersisterTask aObjCountTask = new ObjectCountPersisterTask(theCharSets,
                                                                              aObjCountQueue,
                                                                              theMonitor);
        Thread aObjCountThread = new Thread(aObjCountTask, "Drasator.Stats.ObjCountPersister");
        aObjCountThread.start();

        final Timer t = new Timer("char_set_obj.compute");
        t.start();

        try {
            ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
            // Every task polls the same shared portion queue, so portions go to workers first
            // come, first served; with fewer portions than tasks some tasks simply find nothing.
            for (int i = 0; i < THREAD_NUMBER; i++) {
                final ComputeObjectCounts aTask = aUseBinaryBuilder
                                                  ? new ComputeObjectCountsWithBinaryIndex(theConnection,
                                                                                           theCharSets,
                                                                                           aCSetPortions,
                                                                                           theMonitor,
                                                                                           aObjCountQueue)
                                                  : new ComputeObjectCountsWithTernaryIndex(theConnection,
                                                                                            theCharSets,
                                                                                            aCSetPortions,
                                                                                            theMonitor,
                                                                                            aObjCountQueue);

                aGroup.add(aTask);
            }

            // Blocks until the tasks have returned; failures caught below are rethrown unchecked
            // after the timer is stopped.
            aGroup.executeAndWait();
        }
        catch (InterruptedException | ExecutionException e) {
            t.stop();
            throw new RuntimeException("Parallel statistics computations failed", e);
        }
        finally {
            // persist all buffered items and stop the persist thread
            endOfStream(aObjCountQueue);
        }

        // Reached only when no exception was thrown; waiting here ensures every map queued before
        // the end marker has been stored when compute returns.
        waitTillTheObjectCountThreadStops(aObjCountThread);

        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());
    }

    private void endOfStream(BlockingQueue<ObjectCountPersistEntry> theObjCountQueue) {
        try {
            // put waits while the queue is full, so the marker always lands behind every entry the
            // workers queued; its null set is what the persister treats as end of stream.
            theObjCountQueue.put(new ObjectCountPersistEntry(true, null, null));
        }
        catch (InterruptedException e) {
            // the end marker must still reach the persister; keep the interrupt status
            Uninterruptibles.putUninterruptibly(theObjCountQueue, new ObjectCountPersistEntry(true, null, null));
            Thread.currentThread().interrupt();
        }
    }

    private void waitTillTheObjectCountThreadStops(Thread theObjCountThread) {
        try {
            theObjCountThread.join();
        }
        catch (InterruptedException e) {
            // wait for the queued entries to be persisted; keep the interrupt status
            Uninterruptibles.joinUninterruptibly(theObjCountThread);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Splits the characteristic sets into portions of about {@value #MAX_CHAR_SET_PORTION} sets and
     * not more than {@value #MAX_NUMBER_OF_OBJECTS} estimated objects each.
     */
    private BlockingQueue<List<AbstractCharacteristicSet>> splitIntoPortions(Collection<AbstractCharacteristicSet> theCharSets,
                                                                             long theSIndexSize,
                                                                             long theSOIndexSize) {
        // Integer division gives a whole-number average, e.g. 1000 subjects and 3500 pairs give 3;
        // fewer pairs than subjects gives 0, every estimate is then 0, the accumulator never rises
        // above 0 and all sets land in one portion. A zero subject estimate also yields 0 instead
        // of dividing by zero.
        long aObjNumPerSubj = theSIndexSize == 0 ? 0 : theSOIndexSize / theSIndexSize;
        List<List<AbstractCharacteristicSet>> aPortions = Lists.newArrayList();

        long aObjCountAcc = 0;
        long aCurrPortionSize = 0;
        // The first portion exists even with no sets, so the returned queue always holds at least
        // one list, possibly empty.
        aPortions.add(Lists.<AbstractCharacteristicSet>newArrayList());
        for (AbstractCharacteristicSet aCSet : theCharSets) {
            // E.g. a set with 2000 distinct subjects at 3 objects per subject is estimated at 6000
            // objects.
            long aSetObjCount = aCSet.getDistinct() * aObjNumPerSubj;

            List<AbstractCharacteristicSet> aNextPortion;
            // The aObjCountAcc <= 0 clause keeps an empty or zero-weight portion open, so an
            // oversized set, say 60000 estimated objects, arriving first is placed there rather
            // than leaving an empty portion behind it.
            if ((aObjCountAcc + aSetObjCount <= MAX_NUMBER_OF_OBJECTS && aCurrPortionSize <= MAX_CHAR_SET_PORTION)
                || aObjCountAcc <= 0) {
                aNextPortion = aPortions.get(aPortions.size() - 1);
                aObjCountAcc += aSetObjCount;
                aCurrPortionSize++;
            }
            else {
                aNextPortion = Lists.newArrayList();
                aPortions.add(aNextPortion);
                // The set that did not fit opens the new portion and seeds its totals.
                aObjCountAcc = aSetObjCount;
                aCurrPortionSize = 0;
            }
            aNextPortion.add(aCSet);
        }

        // The queue is created full, with capacity equal to the portion count, so workers only
        // remove from it and poll returns null once all portions are taken.
        return new ArrayBlockingQueue<>(aPortions.size(), false, aPortions);
    }

    /**
     * {@link ComputeObjectCounts}
     */
    private static class ComputeObjectCountsWithBinaryIndex extends ComputeObjectCounts {

        public ComputeObjectCountsWithBinaryIndex(IndexReader theConnection,
                                                  AbstractCharacteristicSets theAllSets,
                                                  BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                                                  ProgressMonitor theBuildMonitor,
                                                  BlockingQueue<ObjectCountPersistEntry> theObjCountQueue) {
            super(theConnection,
                  IndexOrders.selectOrder(theConnection, IndexOrder.SOC),
                  theAllSets,
                  thePortions,
                  theBuildMonitor,
                  theObjCountQueue);
        }

        @Override
        protected void initIterator() {
            // The SOC iterator's elements and counts are used as the index stores them.
            mSOIter = mReader.getBinaryIndex(mOrder).iterator();
        }
    }

    /**
     * {@link ComputeObjectCounts}
     */
    private static class ComputeObjectCountsWithTernaryIndex extends ComputeObjectCounts {

        public ComputeObjectCountsWithTernaryIndex(IndexReader theConnection,
                                                   AbstractCharacteristicSets theAllSets,
                                                   BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                                                   ProgressMonitor theBuildMonitor,
                                                   BlockingQueue<ObjectCountPersistEntry> theObjCountQueue) {
            super(theConnection,
                  IndexOrders.selectOrder(theConnection, IndexOrder.SPOC),
                  theAllSets,
                  thePortions,
                  theBuildMonitor,
                  theObjCountQueue);
        }

        @Override
        protected void initIterator() {
            // Presents the SPOC ternary scan as a BinaryCount iterator so the shared merge in
            // call() treats both index kinds alike.
            mSOIter = new SkippingIterator<BinaryCount>() {
                @Override
                public void close() {
                    mBase.close();
                }

                @Override
                public Comparator<BinaryCount> comparator() {
                    // This adapter reports no ordering and an unknown size: a null comparator and
                    // an estimated size of -1.
                    return null;
                }

                @Override
                public long estimatedSize() {
                    return -1;
                }

                final SkippingIterator<Quad> mBase = mReader.getTernaryIndex(mOrder).iterator();
                // Reused skip key; skipTo sets only its first position and the others stay 0, so a
                // skip lands on the first triple of the requested subject or beyond.
                final MutableQuad mQuad = Quads.mutable(0, 0, 0);
                final Function<Quad, BinaryCount> SPO_TO_SO = new Function<Quad, BinaryCount>() {
                    // One mutable instance is returned for every element, so a caller must read an
                    // element's fields before advancing, as call() does; the count is fixed at 1,
                    // so each triple adds one occurrence of its object.
                    MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1, 0);

                    @Override
                    public BinaryCount apply(Quad theQuad) {
                        // The triple's third position goes to X and its first, the subject in SPOC
                        // order, to Y; call() reads these back through the SO transformer.
                        mCount.setX(theQuad.getZ());
                        mCount.setY(theQuad.getX());
                        mCount.setContext(theQuad.getContext());
                        return mCount;
                    }
                };

                @Override
                public boolean hasNext() {
                    return mBase.hasNext();
                }

                @Override
                public BinaryCount next() {
                    return SPO_TO_SO.apply(mBase.next());
                }

                @Override
                public BinaryCount skipTo(BinaryCount theElement) {
                    // Only the target's subject is used; the result is null when the scan holds no
                    // triple at or after that subject.
                    mQuad.setX(mSOTrans.getX(theElement));
                    Quad aQuad = mBase.skipTo(mQuad);

                    return aQuad == null ? null : SPO_TO_SO.apply(aQuad);
                }

                @Override
                public void reset() {
                    mBase.reset();
                }
            };
        }
    }

    /**
     * Computes object counts for the given portion of characteristics.
     */
    private static abstract class ComputeObjectCounts implements Callable<Object> {

        /**
         * Cap on distinct objects held in one map; past it the map is handed off as a partial
         * entry and replaced.
         */
        private final static int MAX_SIZE_OF_OBJECT_COUNT_MAP = 500000;

        protected final IndexReader mReader;
        private final AbstractCharacteristicSets mAllSets;
        private final BlockingQueue<List<AbstractCharacteristicSet>> mPortions;
        private final ProgressMonitor mMonitor;
        private final BlockingQueue<ObjectCountPersistEntry> mObjCountQueue;
        protected final IndexOrder mOrder;
        /**
         * Reads subject and object out of either iterator's elements and builds skip targets.
         */
        protected final BinaryTransformer mSOTrans;
        /**
         * Per-task iterator, reopened for each portion and closed when the task ends.
         */
        protected SkippingIterator<BinaryCount> mSOIter;

        /**
         * Initializes an instance.
         *
         * @param theAllSets    already built characteristics
         * @param thePortions   all characteristic sets are split into portions
         */
        public ComputeObjectCounts(IndexReader theConnection,
                                   IndexOrder theOrder,
                                   AbstractCharacteristicSets theAllSets,
                                   BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
                                   ProgressMonitor theBuildMonitor,
                                   BlockingQueue<ObjectCountPersistEntry> theObjCountQueue) {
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
            List<AbstractCharacteristicSet> aPortion;

            //process all portions
            while ((aPortion = mPortions.poll()) != null) {
                // Each portion is merged from the index's beginning, since its subjects may lie
                // before where the previous portion stopped; the old iterator is closed first.
                if (mSOIter != null) {
                    mSOIter.close();
                }
                initIterator();
                BinaryCount aSOQuad = mSOIter.next();

                // initialize
                LongIterator[] aSubjIters = new LongIterator[aPortion.size()];
                long[] aSubjects = new long[aPortion.size()];
                LongIntHashMap[] aObjCountMaps = new LongIntHashMap[aPortion.size()];
                long[] aProgress = new long[aPortion.size()];
                int[] aNumOfSubjectsProcessed = new int[aPortion.size()];

                //get first subjects all characteristic sets
                for (int i = 0; i < aPortion.size(); i++) {
                    AbstractCharacteristicSet aSet = aPortion.get(i);
                    aSubjIters[i] = mAllSets.subjectIterator(aSet);
                    // next() is called unguarded, so each set needs at least one subject; the
                    // merge also needs every subject iterator to yield ascending ids, because the
                    // index iterator only moves forward.
                    aSubjects[i] = aSubjIters[i].next();
                    // Initial capacity is 1.5 times the set's distinct subjects, capped: 10
                    // subjects give 15, a million give 500000.
                    aObjCountMaps[i] = new LongIntHashMap((int) Math.min(1.5 * aSet.getDistinct(), MAX_SIZE_OF_OBJECT_COUNT_MAP));
                    // The distinct count is the progress credited once this set's subjects run
                    // out.
                    aProgress[i] = aSet.getDistinct();
                }

                //process the objects
                int aCSIndex;
                // A k-way merge: each step takes the lowest pending subject across the portion's
                // sets, so subjects come in ascending order and one forward pass over the index
                // serves them all; -1 means every set is done.
                while ((aCSIndex = getTheSmallestSubject(aSubjects)) >= 0) {
                    AbstractCharacteristicSet aCSet = aPortion.get(aCSIndex);
                    long aSubj = aSubjects[aCSIndex];
                    LongIntHashMap aObjCountMap = aObjCountMaps[aCSIndex];

                    // With the index exhausted no remaining subject can have objects, so the merge
                    // stops and unfinished sets keep the counts gathered so far.
                    if (aSOQuad == null) {
                        break;
                    }

                    // The index is behind the wanted subject: jump to its first entry, using
                    // object 0 as the smallest key.
                    if (mSOTrans.getX(aSOQuad) < aSubj) {
                        BinaryCount aSkipTarget = mSOTrans.create(aSubj, 0, 0);
                        aSOQuad = mSOIter.skipTo(aSkipTarget);

                        if (aSOQuad == null) {
                            break;
                        }
                    }

                    // Incremented once per subject visited for this set.
                    aNumOfSubjectsProcessed[aCSIndex]++;

                    // After any skip the index subject is at least aSubj, so this holds only on an
                    // exact match; a larger one means the subject has no entries and is just
                    // stepped past.
                    if (mSOTrans.getX(aSOQuad) <= aSubj) {
                        // add objects
                        while (aSOQuad != null && mSOTrans.getX(aSOQuad) == aSubj) {
                            long aObj = mSOTrans.getY(aSOQuad);
                            int aObjCount = (int) aSOQuad.getCount();
                            // putOrAdd inserts the count for a new object or adds it to the stored
                            // one, e.g. object 7 seen with counts 2 and 3 ends at 5; the SPOC
                            // adapter repeats an object under each property, and those are summed
                            // here.
                            aObjCountMap.putOrAdd(aObj, aObjCount, aObjCount);

                            aSOQuad = mSOIter.hasNext() ? mSOIter.next() : null;

                            if (aObjCountMap.size() > MAX_SIZE_OF_OBJECT_COUNT_MAP) {
                                // create a new object count map to avoid memory overflow issues
                                mObjCountQueue.put(new ObjectCountPersistEntry(false, aCSet, aObjCountMap));
                                // The new capacity estimates the set's remaining subjects: 400000
                                // distinct with 100000 processed gives 1.5 × 300000 = 450000,
                                // floored at 1000 and capped at 500000.
                                aObjCountMap = new LongIntHashMap((int) Math.min(Math.max(1000, 1.5 * (aCSet.getDistinct() - aNumOfSubjectsProcessed[aCSIndex]))
                                                                                , MAX_SIZE_OF_OBJECT_COUNT_MAP));
                                // The array slot is replaced too, so the final flush sends this
                                // new map rather than the one already handed off.
                                aObjCountMaps[aCSIndex] = aObjCountMap;
                            }
                        }
                    }

                    // Advances only the set just handled; the others keep their pending subjects.
                    updateTheSmallestSubject(aSubjects, aSubjIters, aCSIndex, aProgress, mMonitor);
                }

                for (int i = 0; i < aPortion.size(); i++) {
                    // Each set's last map goes out flagged full, marking the set complete for the
                    // persister; put blocks while the queue is full.
                    mObjCountQueue.put(new ObjectCountPersistEntry(true, aPortion.get(i), aObjCountMaps[i]));
                }
            }

            if (mSOIter != null) {
                mSOIter.close();
                mSOIter = null;
            }

            return null;
        }

        private int getTheSmallestSubject(long[] theSubjects) {
            // The comparison is strict, so ties go to the lowest index and Long.MAX_VALUE slots,
            // the done marker, are never chosen; all done yields -1.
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

        private void updateTheSmallestSubject(long[] theSubjects,
                                              LongIterator[] theSubjIters,
                                              int thePrevIndex,
                                              long[] theProgress,
                                              ProgressMonitor aMonitor) {
            // An exhausted set gets Long.MAX_VALUE so the minimum search skips it, and its
            // distinct count is credited to the monitor; the persister credits the same set again
            // when its full entry arrives.
            if (theSubjIters[thePrevIndex] != null &&
                theSubjIters[thePrevIndex].hasNext()) {
                theSubjects[thePrevIndex] = theSubjIters[thePrevIndex].next();
            }
            else {
                theSubjects[thePrevIndex] = Long.MAX_VALUE;
                aMonitor.increment(theProgress[thePrevIndex]);
            }
        }
    }

    /**
     * <p>Class to hold the information about an ObjectCountMap's characteristic set.</p>
     */
    private static class ObjectCountPersistEntry {

        /**
         * True on a set's last map, false on a partial map flushed because it outgrew the size
         * cap; the end marker also carries true, with no set.
         */
        final boolean mFull;
        final AbstractCharacteristicSet mSet;
        final LongIntHashMap mObjectCounts;

        public ObjectCountPersistEntry(boolean theFull, AbstractCharacteristicSet theSet, LongIntHashMap theObjectCounts) {
            mFull = theFull;
            mSet = theSet;
            mObjectCounts = theObjectCounts;
        }
    }


    /**
     * Object counts entry persist task.
     */
    private static class ObjectCountPersisterTask implements Runnable {

        private final BlockingQueue<ObjectCountPersistEntry> mQueue;
        private final AbstractCharacteristicSets mCharSets;
        private final ProgressMonitor mMonitor;

        ObjectCountPersisterTask(AbstractCharacteristicSets theCharSets,
                                 BlockingQueue<ObjectCountPersistEntry> theObjCountQueue,
                                 ProgressMonitor theMonitor) {
            mQueue = theObjCountQueue;
            mCharSets = theCharSets;
            mMonitor = theMonitor;
        }

        @Override
        public void run() {
            try {
                ObjectCountPersistEntry aNextPair;

                while (true) {
                    // take waits until a worker or the end marker delivers an entry.
                    aNextPair = mQueue.take();

                    // The end marker is recognised only by its null set; its flag is not read.
                    if (aNextPair.mSet == null) { // Stream stopper
                        break;
                    }

                    // Every entry, partial or final, passes its map to setObjectCounts in queue
                    // order; only a final one adds the set to the collection and reports progress.
                    aNextPair.mSet.setObjectCounts(aNextPair.mObjectCounts);

                    if (aNextPair.mFull) {
                        mCharSets.add(aNextPair.mSet);
                        mMonitor.increment(aNextPair.mSet.getDistinct());
                    }
                }
            }
            catch (InterruptedException e) {
                // On interrupt the loop ends, so entries still queued are not stored.
                LOGGER.error("Statistics persistence thread interrupted", e);
            }
        }
    }
}
