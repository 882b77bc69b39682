/*
 * Builds and maintains an equality index that maps each ID to one canonical ID, the largest member
 * of its equivalence set, kept in two collections: one ordered by ID and one ordered by canonical.
 * `update` runs three phases. It collects and externally sorts raw equality tuples. It merges
 * conflicting mappings while building both collections through `MultiIndexBuilder`. It then
 * repeats transitivity and axiom passes until neither changes anything. Lookups use the ID-ordered
 * collection for `getCanonical` and the canonical-ordered one for `getEquivalents`, so every write
 * must reach both.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.QueuedSortedIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AbstractIndexUpdateFunction;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexBulkUpdater;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionBuilder;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.DiskIndexedCollectionManager;
import com.selrobex.drasator.index.memory.MemIndexedCollectionManager;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.reasoning.Reasoner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DefaultEqualityIndex extends AbstractEqualityIndex {
    private static final String EQUALITY_INDEX_DIR = "eq";

    /**
     * The three orderings used here. `ID` backs lookups by ID, `ID_WITH_DUPLICATES` sorts raw
     * tuples that may give one ID several canonicals, and `CANONICAL` backs the reverse index.
     */
    private enum EqualityIndexType implements IndexedCollectionSpec<EqualityTuple> {
        /**
         * Sorted by ID only.
         */
        ID,

        /**
         * Sorted by ID, then by canonical.
         */
        ID_WITH_DUPLICATES,

        /**
         * Sorted by canonical, then by ID.
         */
        CANONICAL;

        @Override
        public Comparator<EqualityTuple> getComparator() {
            return this == ID ? EqualityTupleComparator.ID_ONLY :
                   this == ID_WITH_DUPLICATES ? EqualityTupleComparator.ID_FIRST :
                   EqualityTupleComparator.CANONICAL_FIRST;
        }

        @Override
        public EqualityTupleCompressor getCompressor() {
            return EqualityTupleCompressor.INSTANCE;
        }
        /**
         * `CANONICAL` uses different key and positions pages from the two ID-ordered kinds, which
         * share theirs.
         */
        @Override
        public int getKeyPage() {
            return this == CANONICAL ? 1 : 0;
        }

        @Override
        public int getPositionsPage() {
            return this == CANONICAL ? 3 : 2;
        }
    }

    /**
     * Used when an added tuple meets an existing entry for the same ID: the tuple with the larger
     * canonical wins, so a mapping such as (2,5) meeting (2,7) becomes (2,7).
     */
    private static final IndexUpdateFunction<EqualityTuple> UPDATE_FUNC = new AbstractIndexUpdateFunction<EqualityTuple>("UPDATE", true) {
        @Override
        public EqualityTuple apply(EqualityTuple t1, EqualityTuple t2) {
            return t1.getCanonical() >= t2.getCanonical() ? t1 : t2;
        }
    };

    private IndexedCollectionManager<EqualityTuple> mIndexManager;

    /**
     * Both collections always hold the same tuples, in ID order and in canonical order
     * respectively.
     */
    private IndexedCollection<EqualityTuple> mIndex;
    private IndexedCollection<EqualityTuple> mReverseIndex;

    public DefaultEqualityIndex(Metadata theOptions) throws Exception {
        super(theOptions);
        try {
            if (IndexOptions.isMemory(theOptions)) {
                mIndexManager = new MemIndexedCollectionManager<EqualityTuple>();
            }
            else {
                File aHome = IndexOptions.home(theOptions);
                Preconditions.checkNotNull(aHome, "no home directory specified for the database %s", IndexOptions.name(theOptions));
                File aDir = new File(aHome, EQUALITY_INDEX_DIR);
                // An existing directory means an index was written before; both collections are
                // rebuilt from it instead of starting empty.
                boolean aExistingIndex = aDir.exists();
                mIndexManager = new DiskIndexedCollectionManager<EqualityTuple>(aDir, !aExistingIndex);
                if (aExistingIndex) {
                    MultiIndexBuilder aIndexBuilder = new MultiIndexBuilder(mIndexManager);
                    mIndex = aIndexBuilder.build(EqualityIndexType.ID);
                    mReverseIndex = aIndexBuilder.build(EqualityIndexType.CANONICAL);
                }
            }
            // Reached for an in-memory store or a fresh directory; empty sorted arrays let lookups
            // answer before the first `update`.
            if (mIndex == null) {
                mIndex = SortedArray.build(new EqualityTuple[0], EqualityIndexType.ID.getComparator());
                mReverseIndex = SortedArray.build(new EqualityTuple[0], EqualityIndexType.CANONICAL.getComparator());
            }
        }
        catch (Exception e) {
            // Failures are logged and rethrown, so a caller never gets a half-built index object.
            LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
            throw e;
        }
    }

    /**
     * Synchronized so that two rebuilds never swap `mIndex` and `mReverseIndex` under each other;
     * the reader is closed whether or not a phase fails.
     */
    public synchronized void update(IndexConnection theConnection, Reasoner theReasoner) throws Exception {
        SimpleProgressReporter aReporter = new SimpleProgressReporter("sameAs inference materialization");
        IndexReader aIndexReader = theConnection.getReader();
        try {
            EqualityAxiomsEngine aEqualityAxiomsEngine = new EqualityAxiomsEngine(theConnection, theReasoner, mDBOptions.get(DatabaseOptions.SCHEMA_GRAPHS));
            // Phase 1 turns raw equality tuples into (member, set maximum) tuples, sorted by ID
            // then by canonical.
            Iterator<EqualityTuple> aIndex = createSortedCanonicals(aEqualityAxiomsEngine.getEqualityTuples(true));
            aReporter.report("Phase 1 of 3 complete");
            MultiIndexBuilder aIndexBuilder = createIndex(aIndex);
            mIndex = aIndexBuilder.build(EqualityIndexType.ID);
            mReverseIndex = aIndexBuilder.build(EqualityIndexType.CANONICAL);
            aReporter.report("Phase 2 of 3 complete");
            // Every indexed tuple must map an ID to a strictly larger canonical
            for (EqualityTuple t : mIndex) {
                // This holds because every canonical is the maximum of its set, and
                // `MultiIndexBuilder.add` also asserts it.
                if (t.getID() >= t.getCanonical()) {
                    throw new IllegalStateException(t + " " + t.toString(aIndexReader.getMappings()));
                }
            }
            // Phase 3 runs only after both collections have been replaced, because transitivity
            // joins one against the other.
            materializeEquality(aIndexReader, aEqualityAxiomsEngine);
            aReporter.report("Phase 3 of 3 complete");
            aReporter.finish();
            log("Equality index", mIndex.size(), mIndex, aIndexReader.getMappings());
        }
        catch (Exception e) {
            LOGGER.error("Error building equality index, equality reasoning will not be available", e);
            throw e;
        }
        finally {
            IndexUtils.closeQuietly(aIndexReader);
        }
    }

    /**
     * Groups consecutive input tuples by subject, so tuples sharing a subject must arrive
     * together. For subject 5 with objects 3 and 9, the set {5,3,9} yields (5,9) and (3,9). One ID
     * can still reach different canonicals through different subjects; `createIndex` reconciles
     * those.
     */
    private Iterator<EqualityTuple> createSortedCanonicals(Iterator<EqualityTuple> theEqualityTupleIterator)
            throws IndexException,
            IOException,
            ExecutionException {
        ExternalSorter<EqualityTuple> aSorter = mIndexManager.createSorter(EqualityIndexType.ID_WITH_DUPLICATES);
        int aSize = 0;
        EquivalenceSet aEqSet = new EquivalenceSet();
        // Sentinel subject, so the first real tuple opens a new group; flushing the empty set
        // before it emits nothing.
        long aLastSubject = -3L;
        while (theEqualityTupleIterator.hasNext()) {
            aSize++;
            EqualityTuple aTuple = theEqualityTupleIterator.next();
            long aSubject = aTuple.getID();
            long aObject = aTuple.getCanonical();
            // Reflexive tuples add nothing to a set and are counted but dropped.
            if (aSubject == aObject) {
                continue;
            }
            if (aSubject != aLastSubject) {
                aEqSet.addTuples(aSorter);
                aLastSubject = aSubject;
                aEqSet.add(aSubject);
            }
            aEqSet.add(aObject);
        }
        // Flushes the last group, which no subject change would otherwise emit.
        aEqSet.addTuples(aSorter);
        LOGGER.debug("Read {} ({}) sameAs triples", Numbers.readable(aSize), aSize);
        return aSorter.sortedElements();
    }

    /**
     * Build an ID-sorted index and a canonical-sorted index from the input iterator.
     *
     * @param theSortedIterator an iterator, sorted by ID then by canonical.
     * @return the builder holding both indexes
     */
    private MultiIndexBuilder createIndex(Iterator<EqualityTuple> theSortedIterator)
            throws IndexException,
            IOException {
        MultiIndexBuilder aIndexBuilder = new MultiIndexBuilder(mIndexManager);
        if (!theSortedIterator.hasNext()) {
            return aIndexBuilder;
        }
        // The queued iterator merges the sorted input with tuples pushed back during the loop,
        // keeping `ID_FIRST` order.
        QueuedSortedIterator<EqualityTuple> aIt = SortedIterators.queued(theSortedIterator, EqualityTupleComparator.ID_FIRST);
        // Add a split point so we know to stop when we reach this element
        aIt.add(EqualityTuples.create(Long.MAX_VALUE, Long.MAX_VALUE));

        Comparator<EqualityTuple> aComparator = EqualityTupleComparator.ID_FIRST;
        BufferList<EqualityTuple> aBuffer = BufferLists.unlimited(16);
        // The loop decides about `aPrev` only when it has seen the next tuple. The (MAX,MAX)
        // marker is therefore what gets the last real tuple added, and it is itself never added.
        EqualityTuple aPrev = aIt.next();
        while (aIt.hasNext()) {
            EqualityTuple aCurr = aIt.next();
            // Inside one ID, tuples arrive in increasing canonical order. Every tuple except the
            // last is buffered when its canonical differs, and dropped as a duplicate when the
            // canonical is equal.
            if (aPrev.getID() == aCurr.getID()) {
                if (aPrev.getCanonical() != aCurr.getCanonical()) {
                    aBuffer.add(aPrev);
                }
            }
            else {
                // `aPrev` is the last tuple for its ID, so it carries the largest canonical and
                // becomes that ID's mapping.
                aIndexBuilder.add(aPrev);
                if (!aBuffer.isEmpty()) {
                    long aCanonical = aPrev.getCanonical();
                    for (EqualityTuple aTuple : aBuffer) {
                        if (aTuple.getCanonical() != aCanonical) {
                            // Each smaller canonical is redirected to the largest one, which
                            // merges the two sets. With input (2,5),(2,7),(3,7), (2,7) is added
                            // and (5,7) is created here.
                            EqualityTuple aDeferredTuple = EqualityTuples.create(aTuple.getCanonical(), aCanonical);
                            // If the new tuple sorts before `aCurr`, the stream has already passed
                            // it and it is added directly. If it equals `aCurr`, it is dropped
                            // because `aCurr` will be added. If it sorts after, it is queued so
                            // that it re-enters the loop and can meet other mappings of its ID. In
                            // the example, (5,7) follows (3,7) and is queued.
                            int aCmp = aComparator.compare(aCurr, aDeferredTuple);
                            if (aCmp > 0) {
                                aIndexBuilder.add(aDeferredTuple);
                            }
                            else if (aCmp < 0) {
                                LOGGER.trace("Defer tuple {}", aDeferredTuple);
                                aIt.add(aDeferredTuple);
                            }
                        }
                    }
                    aBuffer.clear();
                }
            }
            aPrev = aCurr;
        }
        // Only the marker can be left over, since every real tuple has a successor.
        assert aPrev.getID() == Long.MAX_VALUE;

        return aIndexBuilder;
    }

    private IndexBulkUpdater.Builder<EqualityTuple> bulkUpdater() {
        return IndexBulkUpdater.<EqualityTuple>builder().withBufferLimit(100000);
    }

    private void materializeEquality(IndexReader theReader, EqualityAxiomsEngine theEqualityAxiomsEngine) throws Exception {
        int aIteration = 0;
        // An empty index has nothing to join or extend, so no pass runs.
        boolean aChanged = mIndex.size() > 0L;
        while (aChanged) {
            log("Index", mIndex.size(), mIndex, theReader.getMappings());
            log("Reverse", mReverseIndex.size(), mReverseIndex, theReader.getMappings());
            LOGGER.debug("Iteration {}", ++aIteration);
            // The non-short-circuit `|` makes the axiom pass run even when transitivity changed
            // something; the loop ends only when both report no change.
            aChanged = materializeTransitivity(theReader) |
                       materializeAxioms(theReader, theEqualityAxiomsEngine);
        }
    }

    private boolean materializeTransitivity(IndexReader theReader) throws IndexException {
        // Stale chains leave only the reverse index explicitly. `mIndex` is corrected by
        // `UPDATE_FUNC` when the redirected tuple for the same ID is added.
        IndexBulkUpdater<EqualityTuple> aRemoves = bulkUpdater().removeFrom(mReverseIndex).build();
        IndexBulkUpdater<EqualityTuple> aAdds = bulkUpdater().update(mIndex, UPDATE_FUNC).addTo(mReverseIndex).build();
        // Reusable probes for `skipTo`; only the ordered field is set before each skip.
        MutableEqualityTuple aLeftSkip = EqualityTuples.mutable(-3L, 0L);
        MutableEqualityTuple aRightSkip = EqualityTuples.mutable(-3L, 0L);
        boolean aChanged = false;
        // Merge-join the index (by ID) with the reverse index (by canonical): a tuple whose canonical
        // is itself mapped gets redirected to that mapping's canonical.
        SkippingIterator<EqualityTuple> aLeftIt = mIndex.iterator();
        SkippingIterator<EqualityTuple> aRightIt = mReverseIndex.iterator();
        EqualityTuple aLeftTuple = aLeftIt.next();
        EqualityTuple aRightTuple = aRightIt.next();
        while (aLeftTuple != null && aRightTuple != null) {
            long aLeftVal = aLeftTuple.getID();
            long aRightCanonical = aRightTuple.getCanonical();
            // Every reverse tuple (x,y) whose canonical y equals the left tuple's ID, mapped as
            // (y,z), becomes (x,z). With (2,5) and (5,7), (2,5) is removed from the reverse index
            // and (2,7) is added.
            while (aRightCanonical == aLeftVal) {
                aChanged = true;
                aRemoves.value(aRightTuple);
                aAdds.value(EqualityTuples.create(aRightTuple.getID(), aLeftTuple.getCanonical()));
                if (aRightIt.hasNext()) {
                    aRightTuple = aRightIt.next();
                    aRightCanonical = aRightTuple.getCanonical();
                }
                else {
                    aRightTuple = null;
                    break;
                }
            }
            if (aRightTuple == null) {
                break;
            }
            // Whichever side is behind jumps forward to the other side's value, so each collection
            // is scanned once per pass.
            if (aRightCanonical < aLeftVal) {
                aRightSkip.setCanonical(aLeftVal);
                aRightTuple = aRightIt.skipTo(aRightSkip);
            }
            else {
                aLeftSkip.setID(aRightCanonical);
                aLeftTuple = aLeftIt.skipTo(aLeftSkip);
            }
        }
        LOGGER.debug("Materialized {} transitivity tuples (Changed={})", aAdds.getBuffer().size(), aChanged);
        log("Removes", aRemoves.getBuffer().size(), aRemoves.getBuffer(), theReader.getMappings());
        log("Adds", aAdds.getBuffer().size(), aAdds.getBuffer(), theReader.getMappings());
        // Changes are buffered during the join and applied only afterwards, so the iterators never
        // see a collection they are reading being modified.
        aRemoves.flush();
        aAdds.flush();
        return aChanged;
    }

    private boolean materializeAxioms(IndexReader theReader,
                                             EqualityAxiomsEngine theEqualityAxiomsEngine)
            throws Exception {
        IndexBulkUpdater<EqualityTuple> aAdder = bulkUpdater().addTo(mIndex).addTo(mReverseIndex).build();
        Iterator<EqualityTuple> aIt = theEqualityAxiomsEngine.getEqualityTuples(false);
        // Any tuple from the engine counts as a change, so the next round runs transitivity over
        // it.
        boolean aChanged = aIt.hasNext();
        while (aIt.hasNext()) {
            EqualityTuple aCurr = aIt.next();
            // The engine is expected to return tuples between current canonicals only. Otherwise a
            // non-canonical ID would be added without the redirect that transitivity provides.
            assert getCanonical(aCurr.getID()) == aCurr.getID();
            assert getCanonical(aCurr.getCanonical()) == aCurr.getCanonical();
            aAdder.value(aCurr);
        }
        LOGGER.debug("Materialized {} tuples from axioms (Changed={})", aAdder.getBuffer().size(), aChanged);
        log("Adds", aAdder.getBuffer().size(), aAdder.getBuffer(), theReader.getMappings());
        aAdder.flush();
        return aChanged;
    }

    @Override
    public long getCanonical(long theID) throws IndexException {
        // Seeks the first tuple at or after `theID` in ID order. A match gives the canonical; any
        // other result, or none, means the ID is its own canonical, so an unmapped 4 returns 4.
        Iterator<EqualityTuple> aIt = mIndex.iterator(EqualityTuples.create(theID, theID));
        if (aIt.hasNext()) {
            EqualityTuple aTuple = aIt.next();
            if (aTuple.getID() == theID) {
                return aTuple.getCanonical();
            }
        }
        return theID;
    }

    @Override
    public LongIterator getEquivalents(long theID) throws IndexException {
        final long aCanonical = getCanonical(theID);
        // Scans the reverse-index range of tuples with this canonical from ID 0 upward, then emits
        // the canonical itself, which has no tuple of its own. For 3 in {2,3,5,7}, it yields 2, 3,
        // 5 and 7.
        final Iterator<EqualityTuple> aIt = mReverseIndex.iterator(EqualityTuples.create(0L, aCanonical),
                                                                   EqualityTuples.create(aCanonical, aCanonical));
        return new LongIterator() {
            private boolean mCanonicalConsumed;

            @Override
            public long next() {
                if (aIt.hasNext()) {
                    return aIt.next().getID();
                }
                // The canonical is returned exactly once after the range is drained, so even an
                // unmapped ID yields itself.
                if (!mCanonicalConsumed) {
                    mCanonicalConsumed = true;
                    return aCanonical;
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return aIt.hasNext() || !mCanonicalConsumed;
            }
        };
    }

    @Override
    public SkippingIterator<EqualityTuple> iterator() {
        return mIndex.iterator();
    }

    @Override
    public long size() {
        return mIndex.size();
    }

    /**
     * Feeds each tuple to an ID-ordered builder and a canonical-ordered builder, so the two
     * collections are built from the same tuples.
     */
    private static class MultiIndexBuilder {
        private IndexedCollectionBuilder<EqualityTuple> aIndexBuilder; // For EqualityIndexType.ID
        private IndexedCollectionBuilder<EqualityTuple> aReverseIndexBuilder; // For EqualityIndexType.CANONICAL

        private IndexedCollection<EqualityTuple> mIndex;
        private IndexedCollection<EqualityTuple> mReverseIndex;

        private MultiIndexBuilder(IndexedCollectionManager<EqualityTuple> mIndexManager) throws IndexException {
            aIndexBuilder = mIndexManager.createBuilder(EqualityIndexType.ID, true);
            aReverseIndexBuilder = mIndexManager.createBuilder(EqualityIndexType.CANONICAL, false);
        }

        public void add(EqualityTuple theTuple) throws IOException {
            assert theTuple.getID() < theTuple.getCanonical() : "Invalid tuple: " + theTuple;
            LOGGER.trace("Add tuple {}", theTuple);
            aIndexBuilder.add(theTuple);
            aReverseIndexBuilder.add(theTuple);
        }

        /**
         * Both builders are finished on the first call. Later calls return the stored results, so
         * either type can be requested in any order.
         */
        public IndexedCollection<EqualityTuple> build(EqualityIndexType theType) throws IOException {
            if (mIndex == null) {
                finish();
            }
            return theType == EqualityIndexType.ID ? mIndex : mReverseIndex;
        }

        private void finish() throws IOException {
            try {
                mIndex = aIndexBuilder.build();
                mReverseIndex = aReverseIndexBuilder.build();
            }
            finally {
                // Nested `finally` blocks ensure the reverse builder is closed even if closing the
                // first builder throws.
                try {
                    aIndexBuilder.close();
                }
                finally {
                    aReverseIndexBuilder.close();
                }
            }
        }
    }

    /**
     * Collects the members of one subject group and tracks their maximum as the canonical;
     * `addTuples` emits the members and resets the set for the next group.
     */
    private static class EquivalenceSet {
        private long[] mElements;
        private int mCount;
        private long mCanonical;

        private EquivalenceSet() {
            mElements = new long[16];
            mCount = 0;
            mCanonical = -3L;
        }

        private void add(long theObject) {
            if (mCount == mElements.length) {
                // Doubles the capacity when full, starting from 16 elements.
                mElements = Arrays.copyOf(mElements, 2 * mCount);
            }
            mElements[mCount++] = theObject;
            if (theObject > mCanonical) {
                mCanonical = theObject;
            }
        }

        /**
         * Emits (member, maximum) for every member except the maximum itself. A member added twice
         * is emitted twice, and such duplicates are dropped in `createIndex`.
         */
        private void addTuples(ExternalSorter<EqualityTuple> aSorter) throws IOException {
            if (mCount > 0) {
                for (int i = 0; i < mCount; i++) {
                    long aElement = mElements[i];
                    if (aElement == mCanonical) {
                        continue;
                    }
                    aSorter.add(EqualityTuples.create(aElement, mCanonical));
                }
                mCount = 0;
                mCanonical = -3L;
            }
        }
    }
    
    /**
     * `report` logs the time since the previous report and restarts the timer. `finish` logs the
     * total across all laps.
     */
    private class SimpleProgressReporter {
        private Timer timer = new Timer();
        private String name;
        SimpleProgressReporter(String name) {
            this.name = name;
            LOGGER.info("Starting {}", name);
            timer.start();
        }
        public void report(String msg) {
            LOGGER.info("{} in {}", msg, DurationFormat.LONG.format(timer.stop()));
            timer.start();
        }
        public void finish() {
            timer.stop();
            LOGGER.info("Finished {} in {}", name, DurationFormat.LONG.format(timer.getTotal()));
        }
    }
}
