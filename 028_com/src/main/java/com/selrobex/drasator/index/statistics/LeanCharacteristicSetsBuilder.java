/*
 * Builds characteristic sets by scanning the subject-ordered ternary index once. Each subject's
 * quads are grouped, and the order of its distinct properties is hashed into a set id. Subjects
 * that share an id accumulate into one PartialCharacteristicSet holding counts and an object
 * sketch. The scan runs as tasks on the shared executor. A collector merges the per-task maps, and
 * when there are more sets than the threshold, compaction folds the rarest sets into common ones
 * through a trie keyed by sorted property ids. compute stores the converted LeanCharacteristicSets
 * and the number of statements they cover, which getResult and getProcessedQuads then return.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.common.trie.TrieOps;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A characteristic sets sampling builder with very low resource usage footprint, intended for large amount of characteristic sets.
 */
public class LeanCharacteristicSetsBuilder implements CharacteristicSetsBuilder<LeanCharacteristicSet> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LeanCharacteristicSetsBuilder.class);


    /**
     * Upper bound on the number of sets kept, used as the trigger and as the target for
     * compaction.
     */
    private final int mSetThreshold;

    /**
     * Stays null until compute has finished or has been interrupted.
     */
    private Collection<LeanCharacteristicSet> mResult;

    private long mProcessedQuads = 0L;


    public LeanCharacteristicSetsBuilder(int theSetNumberThreshold) {
        mSetThreshold = theSetNumberThreshold;
    }

    private TernaryIndex getMainIndex(IndexReader theReader) {
        // compute detects subject boundaries by comparing each subject with the previous one, so
        // it depends on the index being ordered by subject.
        return theReader.getTernaryIndex(IndexOrders.selectOrder(theReader, IndexOrder.SPOC));
    }

    @Override
    public long getMaxProgress(IndexReader theReader, long theDataSize) {
        // Progress is counted per quad, so the maximum equals the data size.
        return theDataSize;
    }

    @Override
    public Collection<LeanCharacteristicSet> getResult() {
        return mResult;
    }

    @Override
    public long getProcessedQuads() {
        return mProcessedQuads;
    }

    private Collection<LeanCharacteristicSet> createResult(Collection<LeanCharacteristicSet> theSets, long theDataSize) {
        mProcessedQuads = theDataSize;
        mResult = theSets;
        return theSets;
    }

    @Override
    public Collection<LeanCharacteristicSet> compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        // Only one iterator is requested from the index, so the list of tasks is built from that
        // one iterator.
        int aWorkers = 1;
        TernaryIndex aSPO = getMainIndex(theReader);
        // The iterators are closed in the finally block on every exit path.
        List<SkippingIterator<Quad>> aIterators = aSPO.iterators(aWorkers, BackendCache.Disabled);

        //lets the running tasks stop early if the computation has been interrupted
        MutableBoolean aSelfCancel = new MutableBoolean(false);
        // The non-short-circuit | evaluates the caller's cancel check on every call, even when the
        // builder has already cancelled itself.
        BooleanSupplier aCombinedCancel = () -> aSelfCancel.isTrue() | theCancel.getAsBoolean();

        //create sampling tasks for each index partitions
        List<Callable<LongObjectMap<PartialCharacteristicSet>>> aTasks = aIterators.stream()
                .map(theQuadIterator -> (Callable<LongObjectMap<PartialCharacteristicSet>>)
                        () -> compute(theQuadIterator, false, mSetThreshold, aCombinedCancel, theMonitor))
                .collect(Collectors.toList());
        // Futures are added as tasks are submitted, so waitForFutures waits on every submitted
        // task if the wait below is interrupted.
        List<Future<LongObjectMap<PartialCharacteristicSet>>> aFutures = Lists.newArrayList();

        try {
            for (Callable<LongObjectMap<PartialCharacteristicSet>> aTask : aTasks) {
                aFutures.add(DrasatorExecutor.get().submit(aTask));
            }
            for (Future<?> aFuture : aFutures) {
                try {
                    aFuture.get();
                } catch (ExecutionException e) {
                    // surfaced when the partial sets are merged below
                }
            }
            //merge partial sets together
            ObjectContainer<PartialCharacteristicSet> aPartialSets = mergePartialSets(aFutures, mSetThreshold);
            //wrap up characteristic sets and count the processed statements
            List<LeanCharacteristicSet> aResults = Lists.newArrayListWithExpectedSize(aPartialSets.size());
            // Only statements in the sets that survive are summed. A set that compaction removes
            // without merging it takes its statements out of this total.
            long aProcessedDataSize = 0L;
            for (ObjectCursor<PartialCharacteristicSet> aPartialSet : aPartialSets) {
                aProcessedDataSize += aPartialSet.value.mStatementCount;
                aResults.add(createCharacteristicSet(aPartialSet.value));
            }
            // Stores the result and the processed count, so getResult and getProcessedQuads
            // reflect this run.
            return createResult(aResults, aProcessedDataSize);
        } catch (InterruptedException e) {
            LOGGER.warn("Statistics computation was interrupted", e);
            // Running tasks see the flag at their next check, which comes every 10,001 quads, and
            // return their partial maps.
            aSelfCancel.setTrue();
            waitForFutures(aFutures);
            // After an interruption the result is empty, while the processed count reports the
            // reader's estimated size.
            return createResult(Collections.emptyList(), theReader.estimatedSize());
        } finally {
            aIterators.forEach(CloseableIterator::close);
        }
    }

    private void waitForFutures(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures) {
        try {
            // The catch sits outside the loop, so the first task that failed ends the wait, and
            // later futures are not awaited.
            for (Future<?> aFuture : theFutures) {
                Uninterruptibles.getUninterruptibly(aFuture);
            }
        } catch (ExecutionException e) {
            LOGGER.error("Execution exception while waiting for statistics computation to finish", e);
        }
    }

    private LeanCharacteristicSet createCharacteristicSet(PartialCharacteristicSet theSampledSet) {
        // The sketch is finished before the set is wrapped, so the LeanCharacteristicSet receives
        // the sketch in its finished state.
        theSampledSet.finish();
        return new LeanCharacteristicSet(
                theSampledSet.mStatementCount, theSampledSet.mSubjectCount, new HPPCLongMultiset(theSampledSet.mProperties), theSampledSet.mSketch
        );
    }

    private ObjectContainer<PartialCharacteristicSet> mergePartialSets(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures, int theSetNumberThreshold) {
        // Streams.unchecked wraps Future::get, so a failure inside a task comes up here during the
        // merge.
        LongObjectMap<PartialCharacteristicSet> aMerged = theFutures.stream()
                .map(Streams.unchecked(Future::get))
                .collect(new MergePartialCharacteristicSetsCollector());
        // Thread.interrupted also clears the interrupt flag, so an interrupted merge returns the
        // merged sets without compaction.
        if (Thread.interrupted()) {
            return aMerged.values();
        }
        //if we have more than a threshold of target sets - merge least common sets into more commonly occurring ones.
        //This heuristic does not take into account the sizes of target sets.
        if (aMerged.size() > theSetNumberThreshold) {
            // The same value is passed as the low and the upper threshold, so at most that many
            // anchors are chosen.
            compact(aMerged, theSetNumberThreshold, theSetNumberThreshold);
        }
        return aMerged.values();
    }

    /**
     * Compute essential statistics for the index data provided by theQuads iterator. Assumes the data is sorted by S.
     * In partitioned mode the first and the last subject of the input are skipped since they may be incomplete.
     * @param theQuads    quads sorted by subject
     * @param isPartition true if the input is a partition of the index
     * @return a mapping from unique characteristic set hash to characteristic set information
     */
    LongObjectHashMap<PartialCharacteristicSet> compute(Iterator<Quad> theQuads, boolean isPartition, int theSetNumberThreshold, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        // Keys are set ids; each value gathers every subject whose id is that key.
        LongObjectHashMap<PartialCharacteristicSet> aSampledSets = new LongObjectHashMap<>();

        //tracker for the most recent property to achieve duplicate predicate filtering without use of intermediate collections
        long aLastProperty = -1L;
        //current subject's quads in drasator key layout (quad Y coordinate is predicate, Z coordinate is object)
        ObjectArrayList<Quad> aBatch = new ObjectArrayList<>();
        // The set id starts as the subject's first property and is then mixed with each new
        // property in turn. For properties 5, 5, 9 the id is combine(5, 9) = 635 ^ 279 = 876.
        long aSetID = -1L;
        long aCurrentSubject = -1L;
        long aPreviousSubject = -1L;

        int aLocalProgress = 0;
        while (theQuads.hasNext()) {
            Quad aNext = theQuads.next();
            long aSubject = aNext.getX();
            long aProperty = aNext.getY();
            // The first quad always counts as a new subject because aCurrentSubject starts at -1.
            // The batch is still empty at that point, so nothing is recorded for it.
            if (aSubject > aCurrentSubject) { //new subject - current subject's characteristic set is complete
                // if this is an atomic partition, we encountered subject which cannot be aggregated reliably
                // ignore improper subjects at first and last position
                if (!isPartition || aPreviousSubject > 0) {
                    processQuadsForSubject(aBatch, aSampledSets, aSetID);
                    // Compaction during the scan allows some slack above the threshold. With a
                    // threshold of 1000 it starts above 1500 sets and keeps at least 750 anchors.
                    if (aSampledSets.size() > 1.5 * theSetNumberThreshold) {
                        compact(aSampledSets, (int) (0.75 * theSetNumberThreshold), theSetNumberThreshold);
                    }
                }
                aPreviousSubject = aCurrentSubject;
                aBatch.clear();
                aSetID = aProperty;
                aCurrentSubject = aSubject;
                aLastProperty = aProperty;
            } else if (aLastProperty != aProperty) {
                aSetID = combine(aSetID, aProperty);
                aLastProperty = aProperty;
            }
            aBatch.add(aNext);

            // The post-increment makes the check fire after 10,001 quads, and the monitor is then
            // advanced by 10,001. A cancellation returns the map without recording the current
            // subject's batch.
            if (aLocalProgress++ == 10000) {
                if (theCancel.getAsBoolean()) {
                    return aSampledSets;
                }
                theMonitor.increment(aLocalProgress);
                aLocalProgress = 0;
            }
        }

        if (!isPartition) {
            //process only the most recently observed subject
            processQuadsForSubject(aBatch, aSampledSets, aSetID);

            if (aSampledSets.size() > theSetNumberThreshold) {
                compact(aSampledSets, theSetNumberThreshold, theSetNumberThreshold);
            }
        }
        // Reports the quads counted since the last report. If the input is empty, this adds zero.
        theMonitor.increment(aLocalProgress);
        return aSampledSets;
    }

    private void processQuadsForSubject(ObjectArrayList<Quad> theQuads, LongObjectHashMap<PartialCharacteristicSet> theSets, long theSetId) {
        // An empty batch adds nothing. This happens at the very first subject boundary.
        if (!theQuads.isEmpty()) {
            PartialCharacteristicSet aSet = theSets.get(theSetId);
            if (aSet == null) {
                aSet = new PartialCharacteristicSet();
                aSet.addSubject(theQuads);
                theSets.put(theSetId, aSet);
            } else {
                aSet.addSubject(theQuads);
            }
        }
    }

    /**
     * Merges small and infrequent sets into more common ones to keep the number of sets bounded.
     */
    private void compact(LongObjectMap<PartialCharacteristicSet> theSets, int theLowThreshold, int theUpperThreshold) {
        LOGGER.debug("Merging characteristic sets started on collection of size {}, threshold is {}", theSets.size(), theUpperThreshold);
        // The trie holds the anchor sets under their sorted property ids, and TrieOps.merge looks
        // up targets for the sets merged later.
        Trie<PartialCharacteristicSet> aTrie = new Trie<>();
        List<Pair<Long, PartialCharacteristicSet>> aAll = Lists.newArrayListWithExpectedSize(theSets.size());
        long aTotalSubjects = 0;
        for (LongObjectCursor<PartialCharacteristicSet> c : theSets) {
            aTotalSubjects += c.value.mSubjectCount;
            aAll.add(Pair.create(c.key, c.value));
        }
        //sort in descending order of subject count
        aAll.sort((c1, c2) -> Longs.compare(c2.second.mSubjectCount, c1.second.mSubjectCount));
        // Anchors are taken until they cover 90% of all subjects, for example 90 of 100, unless
        // fewer than theLowThreshold + 1 have been taken.
        long aSubjectThreshold = (long) (aTotalSubjects * 0.9);

        int aSetCount = 0;
        long aSubjectCount = 0;
        //first add some most common sets to serve as an anchor
        int i = 0;
        // Example with both thresholds at 3 and subject counts 50, 30, 10, 5, 5: the sets with 50,
        // 30 and 10 subjects become anchors, then the set count reaches the upper threshold and i
        // is 3.
        while (i < aAll.size() && aSetCount < theUpperThreshold && (aSubjectCount <= aSubjectThreshold || aSetCount <= theLowThreshold)) {
            PartialCharacteristicSet aSet = aAll.get(i).second;
            aTrie.put(keyOf(aSet), aSet);
            aSetCount++;
            aSubjectCount += aSet.mSubjectCount;
            i++;
        }

        LOGGER.debug("Merging {} sets and {} subjects", theSets.size() - aSetCount, aTotalSubjects - aSubjectCount);
        //the next step merges the remaining sets, least common first, into the anchor sets in the trie
        int j = aAll.size() - 1;
        // The loop walks from the rarest set towards the anchors until the map has shrunk to the
        // anchor count or every set that is not an anchor has been visited.
        while (j >= i && theSets.size() > i) {
            Pair<Long, PartialCharacteristicSet> aPair = aAll.get(j);
            PartialCharacteristicSet aToMerge = aPair.second;
            //if the set is merged into the trie, remove it from the output list
            if (TrieOps.merge(aTrie, keyOf(aToMerge), aToMerge, MERGE_FUNCTION)) {
                theSets.remove(aPair.first);
            } else {
                LOGGER.debug("Could not merge characteristic set for {}, data could be too diverse", Arrays.toString(keyOf(aToMerge)));
                //remove the set anyway if its index is greater than the required upper threshold
                if (j > theUpperThreshold) {
                    theSets.remove(aPair.first);
                }
            }
            j--;
        }
        LOGGER.debug("Merging finished, remained sets: {}", theSets.size());
    }

    private long[] keyOf(PartialCharacteristicSet theSet) {
        // Sorting makes the key independent of the order in which properties arrived. Properties
        // {9, 5} give [5, 9].
        long[] aKey = theSet.mProperties.keys().toArray();
        Arrays.sort(aKey);
        return aKey;
    }

    /**
     * A non-commutative mix function
     */
    private static long combine(long theHash, long theNext) {
        // * binds tighter than ^. combine(5, 9) = 635 ^ 279 = 876, while combine(9, 5) = 1143 ^
        // 155 = 1260. Different property sequences can still produce the same id, and their
        // subjects are then pooled in one set.
        return 127L * theHash ^ 31L * theNext;
    }

    /**
     * Mutable accumulator for one set id while the scan runs. It is merged by the collector and
     * compacted before being converted into a LeanCharacteristicSet.
     */
    private static final class PartialCharacteristicSet {

        long mSubjectCount = 0;

        long mStatementCount = 0;

        // maps property id to counter
        final LongLongHashMap mProperties = new LongLongHashMap();

        /**
         * Collects object ids. mergeMultisets treats a null getMultiset() as the small form and
         * re-adds its elements one by one.
         */
        private SmallOptimizedMultiset<CountMedianMinSketch> mSketch;

        PartialCharacteristicSet() {
            mSketch = createSmallOptimizedMultiset();
        }

        /**
         * Adds up both parts' counters and property counts. For example, property 5 counted 3 and
         * 4 becomes 7.
         */
        PartialCharacteristicSet(PartialCharacteristicSet thePart1, PartialCharacteristicSet thePart2) {
            mSketch = mergeMultisets(thePart1, thePart2);
            mSubjectCount = thePart1.mSubjectCount + thePart2.mSubjectCount;
            mStatementCount = thePart1.mStatementCount + thePart2.mStatementCount;
            mProperties.putAll(thePart1.mProperties);

            for (LongLongCursor c : thePart2.mProperties) {
                mProperties.addTo(c.key, c.value);
            }
        }

        private static SmallOptimizedMultiset<CountMedianMinSketch> mergeMultisets(PartialCharacteristicSet thePart1, PartialCharacteristicSet thePart2) {
            CountMedianMinSketch aSketch1 = thePart1.mSketch.getMultiset();
            CountMedianMinSketch aSketch2 = thePart2.mSketch.getMultiset();
            SmallOptimizedMultiset<CountMedianMinSketch> aResult;
            // When neither part holds a sketch yet, the elements of both go into a fresh small
            // multiset.
            if (aSketch1 == null && aSketch2 == null) {
                aResult = createSmallOptimizedMultiset();
                thePart1.mSketch.forEach(aResult::add);
                thePart2.mSketch.forEach(aResult::add);
            } else {
                CountMedianMinSketch aMerged;
                // When either part already holds a sketch, that sketch object receives the other
                // part's elements and becomes the result's sketch. The inputs should therefore not
                // be used afterwards.
                if (aSketch1 != null && aSketch2 != null) {
                    aSketch1.merge(aSketch2);
                    aMerged = aSketch1;
                } else if (aSketch1 != null) {
                    thePart2.mSketch.forEach(aSketch1::add);
                    aMerged = aSketch1;
                } else {
                    thePart1.mSketch.forEach(aSketch2::add);
                    aMerged = aSketch2;
                }
                aResult = new SmallOptimizedMultiset<>(aMerged);
            }
            return aResult;
        }

        private static SmallOptimizedMultiset<CountMedianMinSketch> createSmallOptimizedMultiset() {
            return new SmallOptimizedMultiset<>(CountMedianMinSketch::createDefault, 256);
        }

        void addSubject(ObjectArrayList<Quad> theSameSubjectQuads) {
            // One call records one subject. Each quad adds one statement, one count for its
            // property and its object id to the sketch.
            mSubjectCount++;
            for (ObjectCursor<Quad> aCursor : theSameSubjectQuads) {
                Quad aQuad = aCursor.value;
                mProperties.addTo(aQuad.getY(), 1L);
                mStatementCount++;
                mSketch.add(aQuad.getZ());
            }
        }

        void addObjects(PartialCharacteristicSet theSet) {
            // Only the sketch changes here. The caller adjusts the counts and property counts
            // itself.
            mSketch = mergeMultisets(this, theSet);
        }

        public void finish() {
            // Must run before the sketch is handed to a LeanCharacteristicSet, as
            // createCharacteristicSet does.
            mSketch.finish();
        }
    }

    private static class MergePartialCharacteristicSetsCollector implements Collector<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> {

        @Override
        public Supplier<LongObjectMap<PartialCharacteristicSet>> supplier() {
            return LongObjectHashMap::new;
        }

        @Override
        public BiConsumer<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> accumulator() {
            // Each entry of a task's map is folded into the accumulated map by its set id.
            return (theAccumulated, thePartial) -> thePartial.forEach((LongObjectProcedure<PartialCharacteristicSet>) (theId, theSet) ->
                    mergeInto(theAccumulated, theId, theSet));
        }

        @Override
        public BinaryOperator<LongObjectMap<PartialCharacteristicSet>> combiner() {
            return (theFirst, theSecond) -> {
                // The smaller map is folded into the larger one, so fewer entries are visited. The
                // larger map is returned and both arguments may be modified.
                LongObjectMap<PartialCharacteristicSet> aSmaller = theFirst.size() > theSecond.size() ? theSecond : theFirst;
                LongObjectMap<PartialCharacteristicSet> aLarger = theFirst == aSmaller ? theSecond : theFirst;
                aSmaller.forEach((LongObjectProcedure<PartialCharacteristicSet>) (theId, theSet1) ->
                        mergeInto(aLarger, theId, theSet1));
                return aLarger;
            };
        }

        void mergeInto(LongObjectMap<PartialCharacteristicSet> theLarger, long theId, PartialCharacteristicSet thePartialSet) {
            PartialCharacteristicSet aExistingSet = theLarger.get(theId);
            if (aExistingSet != null) {
                // Two entries with the same id are replaced by a new combined object. An id seen
                // only once keeps its original object.
                theLarger.put(theId, new PartialCharacteristicSet(aExistingSet, thePartialSet));
            } else {
                theLarger.put(theId, thePartialSet);
            }
        }

        @Override
        public Function<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> finisher() {
            return Function.identity();
        }

        @Override
        public Set<Characteristics> characteristics() {
            // UNORDERED holds because merging is keyed by id and the counts are added, so the
            // order in which maps arrive does not change the totals.
            return ImmutableSet.of(
                    Characteristics.IDENTITY_FINISH,
                    Characteristics.UNORDERED
            );
        }
    }

    /**
     * Spreads one rare set over the anchor sets the trie found. With 7 subjects, 10 statements and
     * property 5 counted 10 over 3 targets, each target gains 2 subjects, 3 statements and 3 for
     * property 5. The last target also gains the remainders of 1 each.
     */
    private static final TrieOps.Merger<PartialCharacteristicSet> MERGE_FUNCTION = (theToBeMerged, theTargets) -> {
        // With no targets nothing is distributed, and the rare set's counts are not added
        // anywhere.
        if (theTargets.isEmpty()) {
            return;
        }

        long aTargetSubjectShare = theToBeMerged.mSubjectCount / theTargets.size();
        long aSubjectRemainder = theToBeMerged.mSubjectCount % theTargets.size();

        long aTargetStatementsShare = theToBeMerged.mStatementCount / theTargets.size();
        long aStatementsRemainder = theToBeMerged.mStatementCount % theTargets.size();

        // A set has at least one statement per subject, so a zero statement share also means a
        // zero subject share. In that case the last target receives all the counts through the
        // remainders below. For example, 2 subjects and 2 statements over 3 targets all go to the
        // last target.
        if (aTargetStatementsShare > 0) {
            theTargets.forEach(t -> {
                PartialCharacteristicSet aTarget = t.getValue();

                aTarget.mSubjectCount += aTargetSubjectShare;
                aTarget.mStatementCount += aTargetStatementsShare;

                for (LongLongCursor c1 : theToBeMerged.mProperties) {
                    // Properties that the target lacks are not added, so their counts from the
                    // rare set are dropped.
                    if (aTarget.mProperties.containsKey(c1.key)) {
                        aTarget.mProperties.addTo(c1.key, c1.value / theTargets.size());
                    }
                }
            });
        }

        PartialCharacteristicSet aLast = theTargets.get(theTargets.size() - 1).getValue();
        aLast.mSubjectCount += aSubjectRemainder;
        aLast.mStatementCount += aStatementsRemainder;
        // The rare set's object ids all go into the last target's sketch rather than being
        // divided.
        aLast.addObjects(theToBeMerged);

        for (LongLongCursor c : theToBeMerged.mProperties) {
            if (aLast.mProperties.containsKey(c.key)) {
                aLast.mProperties.addTo(c.key, c.value % theTargets.size());
            }
        }
    };
}
