/*
 * Computes characteristic-set statistics from quads read in subject order. Each subject's sequence
 * of distinct properties is hashed into a set ID, and all subjects with the same ID are
 * accumulated into one PartialCharacteristicSet holding subject, statement and per-property counts
 * plus an object sketch. Scan tasks run on DrasatorExecutor, and their maps are combined by
 * MergePartialCharacteristicSetsCollector. compact keeps the number of sets within the threshold
 * by folding small sets into larger ones through a trie keyed by sorted property IDs. Surviving
 * sets are finished into LeanCharacteristicSets, and the result and its statement total stay in
 * fields for getResult and getProcessedQuads.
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
 * Builds lean characteristic sets from the SPOC index.
 */
public class LeanCharacteristicSetsBuilder implements CharacteristicSetsBuilder<LeanCharacteristicSet> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LeanCharacteristicSetsBuilder.class);

    /**
     * Target number of sets; the subject scan also derives its compaction trigger (1.5x) and low
     * target (0.75x) from it.
     */
    private final int mSetThreshold;

    /**
     * The result (or partial result) of the currently running computation
     */
    private Collection<LeanCharacteristicSet> mResult;

    /**
     * Number of quads processed by computing the current result
     */
    private long mProcessedQuads = 0;

    /**
     * Splits one set across the trie entries it is merged into. Example with 3 targets, 7 subjects
     * and 10 statements: each target gets 2 subjects and 3 statements, and the last one also gets
     * the remainders of 1 subject and 1 statement.
     */
    private static final TrieOps.Merger<PartialCharacteristicSet> MERGE_FUNCTION = (theToBeMerged, theTargets) -> {
        if (theTargets.isEmpty()) {
            return;
        }
        final long aTargetSubjectShare = theToBeMerged.mSubjectCount / theTargets.size();
        final long aSubjectRemainder = theToBeMerged.mSubjectCount % theTargets.size();
        final long aTargetStatementsShare = theToBeMerged.mStatementCount / theTargets.size();
        final long aStatementsRemainder = theToBeMerged.mStatementCount % theTargets.size();

        // The even shares, including the subject share, are only applied when there is at least
        // one statement per target.
        if (aTargetStatementsShare > 0) {
            theTargets.forEach(t -> {
                final PartialCharacteristicSet aTarget = t.getValue();
                aTarget.mSubjectCount += aTargetSubjectShare;
                aTarget.mStatementCount += aTargetStatementsShare;

                // A property is only counted for a target that already has that property, so the
                // target's key set never grows.
                for (LongLongCursor c : theToBeMerged.mProperties) {
                    if (aTarget.mProperties.containsKey(c.key)) {
                        aTarget.mProperties.addTo(c.key, c.value / theTargets.size());
                    }
                }
            });
        }

        // Remainders and every object of the merged set go to the last target only.
        final PartialCharacteristicSet aLast = theTargets.get(theTargets.size() - 1).getValue();
        aLast.mSubjectCount += aSubjectRemainder;
        aLast.mStatementCount += aStatementsRemainder;
        aLast.addObjects(theToBeMerged);

        for (LongLongCursor c : theToBeMerged.mProperties) {
            if (aLast.mProperties.containsKey(c.key)) {
                aLast.mProperties.addTo(c.key, c.value % theTargets.size());
            }
        }
    };

    /**
     * Creates a new instance.
     * @param theSetNumberThreshold number of characteristic sets above which
     *                              the sets get merged together during computation
     */
    public LeanCharacteristicSetsBuilder(int theSetNumberThreshold) {
        mSetThreshold = theSetNumberThreshold;
    }

    /**
     * compute relies on the quads of this index arriving grouped by subject (X), then property
     * (Y).
     */
    private TernaryIndex getMainIndex(IndexReader theReader) {
        return theReader.getTernaryIndex(IndexOrders.selectOrder(theReader, IndexOrder.SPOC));
    }

    @Override
    public long getMaxProgress(IndexReader theReader, long theDataSize) {
        //progress is incremented with 1 for every processed quad, so the
        //maximum progress equals the number of quads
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

    /**
     * The processed count is the statement total covered by the sets, not the number of quads
     * read, so both values describe the same result.
     */
    private Collection<LeanCharacteristicSet> createResult(Collection<LeanCharacteristicSet> theSets, long theDataSize) {
        //co-relate number of processed statements and generated sets
        mProcessedQuads = theDataSize;
        mResult = theSets;
        return theSets;
    }

    @Override
    public Collection<LeanCharacteristicSet> compute(final IndexReader theReader, final BooleanSupplier theCancel,
                                                     final ProgressMonitor theMonitor) {
        // With one worker there is one iterator and one task, so the collector sees a single map.
        final int aWorkers = 1;

        TernaryIndex aSPO = getMainIndex(theReader);
        List<SkippingIterator<Quad>> aIterators = aSPO.iterators(aWorkers, BackendCache.Disabled);
        MutableBoolean aSelfCancel = new MutableBoolean(false);
        // aSelfCancel is set on interruption so that running tasks stop at their next cancel
        // check.
        BooleanSupplier aCombinedCancel = () -> aSelfCancel.isTrue() | theCancel.getAsBoolean();
        List<Callable<LongObjectMap<PartialCharacteristicSet>>> aTasks = aIterators
                .stream()
                .map(theQuadIterator -> (Callable<LongObjectMap<PartialCharacteristicSet>>)
                        () -> compute(theQuadIterator, false, mSetThreshold, aCombinedCancel, theMonitor))
                .collect(Collectors.toList());
        List<Future<LongObjectMap<PartialCharacteristicSet>>> aFutures = Collections.emptyList();
        try {
            // invokeAll blocks until every task has finished.
            aFutures = DrasatorExecutor.get().invokeAll(aTasks);
            ObjectContainer<PartialCharacteristicSet> aPartialSets = mergePartialSets(aFutures, mSetThreshold);
            List<LeanCharacteristicSet> aResults = Lists.newArrayListWithExpectedSize(aPartialSets.size());
            long aProcessedDataSize = 0;
            for (ObjectCursor<PartialCharacteristicSet> aPartialSet : aPartialSets) {
                aProcessedDataSize += aPartialSet.value.mStatementCount;
                aResults.add(createCharacteristicSet(aPartialSet.value));
            }
            return createResult(aResults, aProcessedDataSize);
        }
        catch (InterruptedException e) {
            // On interruption the tasks are cancelled and awaited before an empty result is
            // published.
            LOGGER.warn("Statistics computation was interrupted", e);
            aSelfCancel.setTrue();
            waitForFutures (aFutures);
            return createResult(Collections.emptyList(), theReader.estimatedSize());
        }
        finally {
            // Iterators are closed on success, interruption or any thrown exception.
            aIterators.forEach(CloseableIterator::close);
        }
    }

    /**
     * Waits for each task without reacting to interrupts; the first task that failed ends the
     * loop, and only its exception is logged.
     */
    private void waitForFutures(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures) {
        //try to consume the rest of the tasks
        try {
            for (Future<?> aFuture : theFutures) {
                Uninterruptibles.getUninterruptibly(aFuture);
            }
        }
        catch (ExecutionException e) {
            LOGGER.error("Execution exception while waiting for statistics computation to finish", e);
        }
    }

    private LeanCharacteristicSet createCharacteristicSet(PartialCharacteristicSet theSampledSet) {
        // finish must run first, because it moves any buffered objects into mSketch, which may
        // still be null.
        theSampledSet.finish();
        return new LeanCharacteristicSet(theSampledSet.mStatementCount,
                                         theSampledSet.mSubjectCount,
                                         new HPPCLongMultiset(theSampledSet.mProperties),
                                         theSampledSet.mSketch);
    }

    private ObjectContainer<PartialCharacteristicSet> mergePartialSets(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures,
                                                                       int theSetNumberThreshold) {
        // Each future is awaited in turn, and the maps are merged by set ID.
        LongObjectMap<PartialCharacteristicSet> aMerged = theFutures.stream()
                                                                    .map(Streams.unchecked(Future::get))
                                                                    .collect(new MergePartialCharacteristicSetsCollector());
        // Thread.interrupted also clears the interrupt flag; the merged sets are returned without
        // compaction.
        if (Thread.interrupted()) {
            return aMerged.values();
        }
        // Passing the threshold as both bounds keeps as many sets as the threshold allows.
        if (aMerged.size() > theSetNumberThreshold) {
            compact(aMerged, theSetNumberThreshold, theSetNumberThreshold);
        }

        return aMerged.values();
    }

    /**
     * The algorithm uses the subject index values as subject identifiers and computes
     * the characteristic of each subject so that it can be stored into a characteristic set.
     * Characteristic sets are stored in a hash map, where the hash or ID of the set
     * is the key. Each set stores the consolidated statistics of all the subjects.
     * <p>
     * The memory used by the Collection is strongly affected by the value of theSetNumberThreshold.
     */
    LongObjectHashMap<PartialCharacteristicSet> compute(Iterator<Quad> theQuads, boolean thePartitioned, int theSetNumberThreshold,
                                                        BooleanSupplier theCancel, ProgressMonitor theMonitor) {

        // Maps a set ID (hash of a subject's property sequence) to the accumulated statistics of
        // all subjects with that ID.
        LongObjectHashMap<PartialCharacteristicSet> aSampledSets = new LongObjectHashMap<>();

        long aLastProperty = -1L;
        ObjectArrayList<Quad> aBatch = new ObjectArrayList<>();
        // aSetID is the running hash for the current subject. aCurrentSubject starts at -1, so the
        // first quad always opens a new batch.
        long aSetID = -1L;
        long aCurrentSubject = -1L;
        long aPreviousSubject = -1L;
        int aLocalProgress = 0;

        while (theQuads.hasNext()) {
            Quad aNext = theQuads.next();
            long aSubject = aNext.getX();
            long aProperty = aNext.getY();

            // Subject IDs must ascend; a quad whose subject is not greater than the current one is
            // added to the current batch.
            if (aSubject > aCurrentSubject) {
                // In partitioned mode a batch is only flushed once the previous subject ID is
                // positive, so the first subject's quads are not counted; the last batch is never
                // flushed either.
                if (!thePartitioned || aPreviousSubject > 0) {
                    //we have a new subject: process the quads we have for the old one
                    processQuadsForSubject(aBatch, aSampledSets, aSetID);

                    //fixme: This is kind of arbitrary - and sqrt(aSetNumberThreshold) would be "by definition"
                    if (aSampledSets.size() > 1.5 * theSetNumberThreshold) {
                        // Example with threshold 1000: compaction starts at 1501 sets, aims for
                        // 750 and keeps at most 1000.
                        compact(aSampledSets, (int) (0.75 * theSetNumberThreshold), theSetNumberThreshold);
                    }
                }

                aPreviousSubject = aCurrentSubject;
                aBatch.clear();
                // The set ID starts as the first property ID.
                aSetID = aProperty;
                aCurrentSubject = aSubject;
                aLastProperty = aProperty;
            }
            else if (aLastProperty != aProperty) {
                // Repeated properties leave the hash unchanged. Example: properties 5, 5, 7 give
                // combine(5, 7) = 635 ^ 217 = 674.
                aSetID = combine(aSetID, aProperty);
                aLastProperty = aProperty;
            }

            aBatch.add(aNext);

            // Every 10001 quads the cancel flag is checked and the monitor is advanced by 10001.
            if (aLocalProgress++ == 10000) {
                if (theCancel.getAsBoolean()) {
                    // A cancelled scan returns without flushing the pending batch.
                    return aSampledSets;
                }
                theMonitor.increment(aLocalProgress);
                aLocalProgress = 0;
            }
        }

        //process the last set of quads
        if (!thePartitioned) {
            processQuadsForSubject(aBatch, aSampledSets, aSetID);

            // make sure we're not exceeding the threshold
            if (aSampledSets.size() > theSetNumberThreshold) {
                compact(aSampledSets, theSetNumberThreshold, theSetNumberThreshold);
            }
        }

        // Reports the quads counted since the last progress step.
        theMonitor.increment(aLocalProgress);

        return aSampledSets;
    }

    /**
     * An empty batch, such as the one flushed before the very first quad, adds nothing.
     */
    private void processQuadsForSubject(ObjectArrayList<Quad> theQuads, LongObjectHashMap<PartialCharacteristicSet> theSets, long theSetId) {
        if (!theQuads.isEmpty()) {
            PartialCharacteristicSet aSet = theSets.get(theSetId);
            if (aSet == null) {
                aSet = new PartialCharacteristicSet();
                aSet.addSubject(theQuads);
                theSets.put(theSetId, aSet);
            }
            else {
                aSet.addSubject(theQuads);
            }
        }
    }

    /**
     * Merge sets in the collection such that the sets with lower subject counts are merged into ones with
     * higher subject counts.
     *
     * @param theSets set of theSets
     * @param theLowThreshold target number of remaining sets
     * @param theUpperThreshold max number of remaining sets - these sets are forced to stay in the collection, even if
     *                          admission is rejected because of too many subjects. This is to avoid data loss, as
     *                          merging sets bigger than the lowThreshold might delete some information.
     */
    private void compact(LongObjectMap<PartialCharacteristicSet> theSets, int theLowThreshold, int theUpperThreshold) {
        // Sets are kept largest-first in a trie, and the remaining smaller sets are merged into
        // the trie or dropped from theSets.
        LOGGER.debug("Merging characteristic sets started on collection of size {}, threshold is {}",
                     theSets.size(), theUpperThreshold);
        final Trie<PartialCharacteristicSet> aTrie = new Trie<>();
        final List<Pair<Long, PartialCharacteristicSet>> aAll = Lists.newArrayListWithExpectedSize(theSets.size());
        long aTotalSubjects = 0;
        for (LongObjectCursor<PartialCharacteristicSet> c : theSets) {
            aTotalSubjects = aTotalSubjects + c.value.mSubjectCount;
            aAll.add(Pair.create(c.key, c.value));
        }

        // Sorts by subject count in descending order.
        aAll.sort((c1, c2) -> Longs.compare(c2.second.mSubjectCount, c1.second.mSubjectCount));
        final long aSubjectThreshold = (long) (aTotalSubjects * 0.9);
        int aSetCount = 0;
        long aSubjectCount = 0;
        int i = 0;
        // Keeps sets while under theUpperThreshold and while either the kept subjects are at most
        // 90% of the total or no more than theLowThreshold sets are kept. Example with counts 50,
        // 30, 10, 5, 5, low 1 and upper 3: the first three are kept (sum 90), so i = 3.
        for (; i < aAll.size() && aSetCount < theUpperThreshold && (aSubjectCount <= aSubjectThreshold || aSetCount <= theLowThreshold);
             i++) {
            PartialCharacteristicSet aSet = aAll.get(i).second;
            aTrie.put(keyOf(aSet), aSet);
            aSetCount++;
            aSubjectCount = aSubjectCount + aSet.mSubjectCount;
        }

        LOGGER.debug("Merging {} sets and {} subjects", theSets.size() - aSetCount, aTotalSubjects - aSubjectCount);
        // Runs until no more than the i kept sets remain or all sets not kept have been visited.
        for (int j = aAll.size() - 1; j >= i && theSets.size() > i; j--) {
            Pair<Long, PartialCharacteristicSet> aPair = aAll.get(j);
            PartialCharacteristicSet aToMerge = aPair.second;
            if (TrieOps.merge(aTrie, keyOf(aToMerge), aToMerge, MERGE_FUNCTION)) {
                // A merged set's data now lives in the trie entries, which hold the same objects
                // as the kept sets in theSets.
                theSets.remove(aPair.first);
            }
            else {
                LOGGER.debug("Could not merge characteristic set for {}, data could be too diverse", Arrays.toString(keyOf(aToMerge)));
                // A set that cannot be merged is dropped only if its sorted position lies beyond
                // theUpperThreshold; otherwise it stays as its own set.
                if (j > theUpperThreshold) {
                    theSets.remove(aPair.first);
                }
            }
        }
        LOGGER.debug("Merging finished, remained sets: {}", theSets.size());
    }

    /**
     * Sorted property IDs, used as the trie key so that sets with shared properties end up in
     * related trie entries.
     */
    private long[] keyOf(PartialCharacteristicSet theSet) {
        long[] aKey = theSet.mProperties.keys().toArray();
        Arrays.sort(aKey);
        return aKey;
    }

    /**
     * fixme: consider incorporating the graph to the hash code as well
     */
    private static long combine(long theHash, long theNext) {
        // Multiplication binds tighter than XOR, so this is (127 * theHash) ^ (31 * theNext). The
        // result depends on property order.
        return 127L * theHash ^ 31L * theNext;
    }

    /**
     * Accumulates one characteristic set. Objects go to a 256-slot buffer first and then to a
     * CountMedianMinSketch.
     */
    private static final class PartialCharacteristicSet {
        long mSubjectCount = 0;
        long mStatementCount = 0;
        final LongLongHashMap mProperties = new LongLongHashMap();
        CountMedianMinSketch mSketch;
        // the first objects are buffered here until the buffer is full, then moved to the sketch
        long[] mFirstObjects;
        /**
         * Number of objects in mFirstObjects; only meaningful while the buffer exists.
         */
        int mObjectCount = 0;

        PartialCharacteristicSet() {
            mFirstObjects = new long[256];
        }

        /**
         * Leaves mFirstObjects null, so the combined set always has a sketch. That sketch is the
         * same object as one part's sketch, and merging into thePart1's sketch changes thePart1.
         */
        PartialCharacteristicSet(PartialCharacteristicSet thePart1, PartialCharacteristicSet thePart2) {
            if (thePart1.mSketch != null && thePart2.mSketch != null) {
                thePart1.mSketch.merge(thePart2.mSketch);
                mSketch = thePart1.mSketch;
            }
            else if (thePart1.mSketch != null) {
                mSketch = thePart1.mSketch;
                addToSketch(mSketch, thePart2.mFirstObjects, thePart2.mObjectCount);
            }
            else if (thePart2.mSketch != null) {
                mSketch = thePart2.mSketch;
                addToSketch(mSketch, thePart1.mFirstObjects, thePart1.mObjectCount);
            }
            else {
                mSketch = createSketch(thePart1.mFirstObjects, thePart1.mObjectCount);
                addToSketch(mSketch, thePart2.mFirstObjects, thePart2.mObjectCount);
            }
        }

        /**
         * Called once per subject batch, so each call adds one subject and one statement per quad.
         */
        void addSubject(ObjectArrayList<Quad> theSameSubjectQuads) {
            mSubjectCount++;
            for (ObjectCursor<Quad> aCursor : theSameSubjectQuads) {
                Quad aQuad = aCursor.value;
                mProperties.addTo(aQuad.getY(), 1L);
                mStatementCount++;
                addObject(aQuad.getZ());
            }
        }

        private CountMedianMinSketch createSketch(long[] theObjects, int theNum) {
            CountMedianMinSketch aSketch = CountMedianMinSketch.createDefault();
            addToSketch(aSketch, theObjects, theNum);
            return aSketch;
        }

        private void addToSketch(CountMedianMinSketch theSketch, long[] theObjects, int theNum) {
            for (int i = 0; i < theNum; i++) {
                theSketch.add(theObjects[i]);
            }
        }

        /**
         * Builds a new set and leaves both inputs as they are, apart from the sketch sharing done
         * by the two-argument constructor.
         */
        PartialCharacteristicSet merge(PartialCharacteristicSet theSet) {
            PartialCharacteristicSet aMerged = new PartialCharacteristicSet(this, theSet);
            aMerged.mSubjectCount = this.mSubjectCount + theSet.mSubjectCount;
            aMerged.mStatementCount = this.mStatementCount + theSet.mStatementCount;

            aMerged.mProperties.putAll(this.mProperties);
            for (LongLongCursor c : theSet.mProperties) {
                aMerged.mProperties.addTo(c.key, c.value);
            }

            return aMerged;
        }

        void addObject(long theObject) {
            if (mFirstObjects != null) {
                mFirstObjects[mObjectCount++] = theObject;
                // When the 256th object arrives, the buffer is turned into a sketch and released.
                if (mObjectCount == mFirstObjects.length) {
                    mSketch = createSketch(mFirstObjects, mObjectCount);
                    mFirstObjects = null;
                }
            }
            else {
                mSketch.add(theObject);
            }
        }

        /**
         * Buffered objects are replayed one by one; a sketch is merged as a whole.
         */
        void addObjects(PartialCharacteristicSet theSet) {
            if (theSet.mFirstObjects != null) {
                for (int i = 0; i < theSet.mObjectCount; i++) {
                    addObject(theSet.mFirstObjects[i]);
                }
            }
            else {
                if (mSketch == null) {
                    // Turns this set's own buffer into a sketch first, so that the two sketches
                    // can be merged.
                    mSketch = createSketch(mFirstObjects, mObjectCount);
                    mFirstObjects = null;
                }
                mSketch.merge(theSet.mSketch);
            }
        }

        /**
         * Guarantees a sketch even for a set with fewer than 256 objects, then finalizes it.
         */
        public void finish() {
            if (mSketch == null) {
                mSketch = createSketch(mFirstObjects, mObjectCount);
                mFirstObjects = null;
            }
            mSketch.finish();
        }
    }

    /**
     * Collects LongObjectMaps of PartialCharacteristicSets and merges them into one LongObjectMap.
     * The partial sets get merged by the characteristics set ID (key), and the stats are accumulated.
     * The statement multiset is merged as well.
     */
    private static class MergePartialCharacteristicSetsCollector implements Collector<LongObjectMap<PartialCharacteristicSet>,
            LongObjectMap<PartialCharacteristicSet>,
            LongObjectMap<PartialCharacteristicSet>> {
        @Override
        public Supplier<LongObjectMap<PartialCharacteristicSet>> supplier() {
            return LongObjectHashMap::new;
        }

        @Override
        public BiConsumer<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> accumulator() {
            // Entries with an ID already present are replaced by a new merged set; new IDs are
            // inserted as they are.
            return (theAccumulated, thePartial) ->
                    thePartial.forEach((theId, thePartialSet) -> mergeInto(theAccumulated, theId, thePartialSet));
        }

        @Override
        public BinaryOperator<LongObjectMap<PartialCharacteristicSet>> combiner() {
            return (theFirst, theSecond) -> {
                // lazy size comparison (we expect small number of maps)
                LongObjectMap<PartialCharacteristicSet> aSmaller = theFirst.size() > theSecond.size() ? theSecond : theFirst;
                LongObjectMap<PartialCharacteristicSet> aLarger = theFirst == aSmaller ? theSecond : theFirst;
                aSmaller.forEach((theId, thePartialSet) -> mergeInto(aLarger, theId, thePartialSet));
                return aLarger;
            };
        }

        void mergeInto(LongObjectMap<PartialCharacteristicSet> theLarger, long theId, PartialCharacteristicSet thePartialSet) {
            PartialCharacteristicSet aExistingSet = theLarger.get(theId);
            if (aExistingSet != null) {
                theLarger.put(theId, aExistingSet.merge(thePartialSet));
            }
            else {
                theLarger.put(theId, thePartialSet);
            }
        }

        @Override
        public Function<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> finisher() {
            return Function.identity();
        }

        @Override
        public Set<Characteristics> characteristics() {
            // IDENTITY_FINISH lets the accumulated map be returned without calling the finisher.
            return ImmutableSet.of(Characteristics.IDENTITY_FINISH, Characteristics.UNORDERED);
        }
    }
}
