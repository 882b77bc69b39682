/*
 * Builds and serves an in-memory index of numeric literals, sorted by literal value, for range
 * scans and exact range counts. The builder scans, for each chosen predicate in parallel, every
 * object of that predicate across all graphs and keeps the numeric literals with their dictionary
 * IDs. It sorts each per-predicate list, then k-way merges the lists, dropping entries whose ID
 * repeats. Every stage enforces a maximum entry count and fails with an IndexException once it is
 * passed. Finished indexes can also be merged pairwise or built straight from a supplied array or
 * list, and a new index always starts in the CLEAN state.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An array based implementation of the LiteralIndex; stored entirely in memory, sorted by the literal comparator.
 *
 */
public class ArrayLiteralIndex extends AbstractLiteralIndex {

    /**
     * Logs under the LiteralIndex class name rather than this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LiteralIndex.class);

    /**
     * Orders entries by literal only, so two entries with equal literals but different IDs compare
     * as equal.
     */
    private static final Comparator<LiteralEntry> COMPARATOR = Comparator.comparing(LiteralEntry::getLiteral, LiteralComparator.asLiteralComparator(true));

    /**
     * COMPARATOR, then by ID: the order of the partials that the k-way merge in mergeSorted joins.
     */
    private static final Comparator<LiteralEntry> MERGE_COMPARATOR = COMPARATOR.thenComparingLong(LiteralEntry::getID);

    /**
     * Sorted by COMPARATOR; lookups and range scans run against this array.
     */
    private final SortedArray<LiteralEntry> mIndex;

    private ArrayLiteralIndex(SortedArray<LiteralEntry> theIndex) {
        super(LiteralIndexState.CLEAN);
        mIndex = theIndex;
    }

    @Override
    public Comparator<LiteralEntry> getComparator() {
        return COMPARATOR;
    }

    @Override
    public long size() {
        return mIndex.size();
    }

    /**
     * A null bound leaves that end open; given bounds are turned into probe entries with ID 0, and
     * because COMPARATOR ignores IDs that ID has no effect on where a probe falls.
     */
    @Override
    public SkippingIterator<LiteralEntry> range(Literal lowerBound, Literal upperBound) {
        final SkippingIterator<LiteralEntry> aIterator;
        if (lowerBound != null) {
            if (upperBound != null) {
                // both ends are defined
                aIterator = SkippingIterators.iterateUntil(mIndex.iterator(new LiteralEntryImpl(lowerBound, 0L)), new LiteralEntryImpl(upperBound, 0L));
            }
            else {
                // no upper bound
                aIterator = mIndex.iterator(new LiteralEntryImpl(lowerBound, 0L));
            }
        }
        else {
            if (upperBound != null) {
                // no lower bound
                aIterator = SkippingIterators.iterateUntil(mIndex.iterator(), new LiteralEntryImpl(upperBound, 0L));
            }
            else {
                // no bounds at all
                aIterator = mIndex.iterator();
            }
        }
        return aIterator;
    }

    @Override
    public Cardinality estimate(Literal lb, Literal ub) {
        // The count is the distance between the two search positions; with both bounds null it is
        // the full size, for example 1000 entries give 1000.
        long beginIndex = (lb==null)? 0 : mIndex.searchBefore(new LiteralEntryImpl(lb));
        long endIndex = (ub==null)? mIndex.size(): mIndex.searchAfter(new LiteralEntryImpl(ub));
        long estCardinality = endIndex - beginIndex;
        // Reported as ACCURATE because the positions come from a search of the whole sorted array,
        // not from sampling.
        return Cardinality.of(estCardinality, Accuracy.ACCURATE);
    }

    @Override
    public void close() throws IOException {
        // no op, nothing to do
    }

    public static ArrayIndexBuilder builder(String db, CancellationManager theCancellationManager) {
        return new ArrayIndexBuilder(db, theCancellationManager);
    }

    public static ArrayIndexBuilder builder(IRI[] propsToIndex, String db, CancellationManager theCancellationManager) {
        return new ArrayIndexBuilder(db, theCancellationManager).properties(propsToIndex);
    }

    /**
     * An index with no entries, in the CLEAN state like every other new index.
     */
    public static ArrayLiteralIndex empty() {
        return new ArrayLiteralIndex(SortedArray.build(new LiteralEntry[0], COMPARATOR));
    }

    public static final class ArrayIndexBuilderFactory implements LiteralIndexFactory<ArrayLiteralIndex> {

        @Override
        public LiteralIndex.Builder<ArrayLiteralIndex> create(Metadata options, CancellationManager theCancellationManager) {
            // Reads the database name, the indexed property IRIs (as strings turned into IRIs) and
            // the size limit from the database options.
            return builder(options.get(DatabaseOptions.NAME), theCancellationManager)
                    .properties(options.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES)
                                .stream()
                                .map(Values::iri)
                                .toArray(IRI[]::new))
                    .limit(options.get(LiteralIndexOptions.LITERAL_INDEX_MAX_SIZE));
        }
    }

    /**
     * Defaults: no properties, no size limit and a silent progress monitor.
     */
    public static final class ArrayIndexBuilder implements Builder<ArrayLiteralIndex> {

        private Set<IRI> mPropsToIndex;
        private long mMaxSize = Long.MAX_VALUE;
        private final CancellationManager mCancellationManager;
        private final String mDb;
        private ProgressMonitor mMonitor = ProgressMonitor.silent();

        ArrayIndexBuilder(String dbName, CancellationManager theCancellationManager) {
            mDb = dbName;
            mCancellationManager = theCancellationManager;
            mPropsToIndex = ImmutableSet.of();
        }

        @Override
        public ArrayIndexBuilder properties(IRI[] properties) {
            mPropsToIndex = ImmutableSet.copyOf(properties);
            return this;
        }

        @Override
        public Builder<ArrayLiteralIndex> limit(long maxSize) {
            mMaxSize = maxSize;
            return this;
        }

        @Override
        public Builder<ArrayLiteralIndex> monitor(ProgressMonitor monitor) {
            mMonitor = monitor;
            return this;
        }

        @Override
        public long getMaxProgress(IndexReader reader) {
            // The object-ordered index size serves as the progress total, since the scans add one
            // progress step per predicate-object pair.
            return reader.getStatistics().getIndexSizeStatistics().getIndexSize(reader, IndexOrder.O);
        }

        @Override
        public ArrayLiteralIndex merge(ArrayLiteralIndex first, ArrayLiteralIndex second, ProgressMonitor monitor) throws IndexException {
            // The limit is checked only after the merge, so an oversized index is fully built
            // before the failure.
            ArrayLiteralIndex index = new ArrayLiteralIndex(first.mIndex.merge(second.mIndex, LiteralEntry[]::new));
            if (index.size() > mMaxSize) {
                throw tooLarge();
            }

            return index;
        }

        /**
         * Collects the numeric literal objects of one predicate as entries that carry each
         * object's dictionary ID; these are the per-predicate lists that build later merges.
         */
        private ArrayList<LiteralEntry> indexPredicateValues(IndexReader reader, IRI predicate, ProgressMonitor monitor) throws IndexException {
            LOGGER.debug("Indexing literals for {} started", predicate);

            Stopwatch watch = Stopwatch.createStarted();

            MappingDictionary mappings = reader.getMappings();
            long pid = mappings.getID(predicate);
            // the predicate has no mapping in the dictionary
            if (pid == -3L) {
                LOGGER.warn("No quads in the database for predicate {}", predicate);
                return Lists.newArrayListWithCapacity(0);
            }
            ArrayList<LiteralEntry> result = Lists.newArrayList();

            // Both the cancellation point and the pair iterator are closed when the scan ends,
            // whether it finishes normally or fails.
            try (CancellationPoint cancelPoint = mCancellationManager.registerCancellationPoint("Building the literal index", mDb);
                 SkippingIterator<BinaryCount> pairs = IteratorBuilder.create(reader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.No, cancelPoint)
                                                                      .first(pid)
                                                                      .contexts(ID.ALL_GRAPHS)
                                                                      .iterator()) {
                while (pairs.hasNext()) {
                    // In this predicate-object order the Y part of each pair is the object's
                    // dictionary ID.
                    long lid = pairs.next().getY();
                    Value value = mappings.getValue(lid);
                    if (value instanceof Literal) {
                        Literal literal = (Literal) value;
                        // Literals without a numeric datatype, and values that are not literals,
                        // are skipped but still count towards progress.
                        if (XMLDatatypes.isNumericDatatype(literal.datatype())) {
                            result.add(new LiteralEntryImpl(literal, lid));
                            // The limit is checked during the scan so it fails early; with a limit
                            // of 10, adding the 11th entry throws.
                            if (result.size() > mMaxSize) {
                                throw tooLarge();
                            }
                        }
                    }

                    monitor.increment(1);
                }
            }

            // Each partial must be sorted by COMPARATOR, then by ID, for the k-way merge in mergeSorted.
            result.sort(MERGE_COMPARATOR);

            watch.stop();

            LOGGER.debug("{} literals for {} indexed in {} ms", result.size(), predicate, watch.elapsed(TimeUnit.MILLISECONDS));

            return result;
        }

        private IndexException tooLarge() {
            return new IndexException("The index exceeds the max size of " + mMaxSize + " literals");
        }

        /**
         * Merges lists that are each sorted by the given comparator into one sorted list, keeping
         * an entry only if equality does not hold against the entry emitted just before it. Each
         * step scans every list head, so the cost is the total size times the number of lists.
         * Elements must not be null, because a null head means that list is exhausted.
         */
        private <T> List<T> mergeSorted(ArrayList<T>[] partials, Comparator<? super T> comparator, BiPredicate<T, T> equality) throws IndexException {
            int totalSize = Arrays.stream(partials)
                                  .mapToInt(List::size)
                                  .sum();
            List<T> result = Lists.newArrayListWithCapacity(totalSize);
            int[] indexes = new int[partials.length];
            // Unchecked generic array; safe to use here only because it never leaves this method.
            T[] heads = (T[]) new Object[partials.length];
            T previous = null;

            for (int i = 0; i < partials.length; i++) {
                if (partials[i].size() > 0) {
                    heads[i] = partials[i].get(0);
                }
            }

            while (true) {
                int nextIndex = -1;
                T next = null;

                for (int i=0; i<heads.length; i++) {
                    // With >= 0 a tie goes to the later list; equal elements then come out one
                    // after another and are removed by the equality test.
                    if (heads[i] != null && (next == null || comparator.compare(next, heads[i]) >= 0)) {
                        nextIndex = i;
                        next = heads[i];
                    }
                }

                // No head left in any list, so the merge is complete.
                if (next == null) {
                    break;
                }
                // Entries with equal IDs come from the same dictionary value, so they share a
                // literal and end up next to each other under MERGE_COMPARATOR; for example object
                // 7 under two predicates is kept once.
                if (previous == null || !equality.test(next, previous)) {
                    result.add(next);
                    // Counts only kept entries, so repeated entries do not use up the limit.
                    if (result.size() > mMaxSize) {
                        throw tooLarge();
                    }
                }

                indexes[nextIndex]++;

                heads[nextIndex] = partials[nextIndex].size() > indexes[nextIndex]
                                 ? partials[nextIndex].get(indexes[nextIndex])
                                 : null;

                previous = next;
            }

            return result;
        }

        @Override
        public ArrayLiteralIndex build(IndexReader reader) throws IndexException {
            // When this special property is present the index covers every predicate in the
            // database and the other listed properties are ignored.
            if (mPropsToIndex.contains(Values.iri("tag:drasator:api:property:all"))) {
                LOGGER.debug("Computing an in-memory, on-heap numerical literal index for all properties");

                List<IRI> predicates = Lists.newArrayList();
                MappingDictionary mappings = reader.getMappings();

                try (CancellationPoint cancelPoint = mCancellationManager.registerCancellationPoint("Reading properties to build the literal index", mDb);
                     SkippingIterator<UnaryCount> count = IndexUtils.predicates(reader, ID.ALL_GRAPHS, cancelPoint)) {
                    // Each predicate ID is resolved through the dictionary and cast to IRI.
                    count.forEachRemaining(p -> predicates.add((IRI)mappings.getValue(p.getX())));
                }

                // Runs the per-predicate build with the builder's own progress monitor.
                return build(reader, predicates.toArray(new IRI[0]), mMonitor);
            }

            return build(reader, mPropsToIndex.toArray(new IRI[0]), mMonitor);
        }

        /**
         * Submits one scan per property to the shared executor, then waits for each result in
         * order without giving up on interrupts; for example 3 properties give 3 partial lists to
         * merge.
         */
        public ArrayLiteralIndex build(IndexReader reader, IRI[] properties, ProgressMonitor monitor) throws IndexException {
            LOGGER.debug("Computing an in-memory, on-heap numerical literal index for {}", Arrays.toString(properties));

            Stopwatch watch = Stopwatch.createStarted();

            Future<ArrayList<LiteralEntry>>[] futures = new Future[properties.length];

            for (int i = 0; i < properties.length; i++) {
                IRI predicate = properties[i];
                futures[i] = DrasatorExecutor.execute(() -> indexPredicateValues(reader, predicate, monitor));
            }

            try {
                ArrayList<LiteralEntry>[] partials = new ArrayList[properties.length];
                for (int i = 0; i < properties.length; i++) {
                    partials[i] = Uninterruptibles.getUninterruptibly(futures[i]);
                }

                // Entries are removed as duplicates when their dictionary IDs match, which removes
                // a literal reached through more than one predicate.
                List<LiteralEntry> litEntries = mergeSorted(partials, MERGE_COMPARATOR, (e1,e2) -> e1.getID() == e2.getID());

                watch.stop();

                LOGGER.debug("Computed numerical literal index of size {} in {} s", litEntries.size(), watch.elapsed(TimeUnit.SECONDS));

                // The merged list is already in COMPARATOR order, because MERGE_COMPARATOR only
                // adds the ID as a tie breaker.
                return new ArrayLiteralIndex(SortedArray.build(litEntries, COMPARATOR));
            } catch (ExecutionException e) {
                // An IndexException from a scan is rethrown as it is, and so are unchecked
                // exceptions and errors; any other cause is wrapped in a new IndexException.
                Throwables.propagateIfPossible(e.getCause(), IndexException.class);

                throw new IndexException(e);
            }
        }

        @Override
        public ArrayLiteralIndex build(LiteralEntry[] literals) {
            LOGGER.debug("Creating a literal index of an in-memory array of size {}", literals.length);

            return new ArrayLiteralIndex(SortedArray.build(literals, COMPARATOR));
        }

        @Override
        public ArrayLiteralIndex build(List<LiteralEntry> literals) {
            LOGGER.debug("Creating a literal index of an in-memory collection of size {}", literals.size());

            try {
                literals.sort(ArrayLiteralIndex.COMPARATOR);
            } catch (Exception e) {
                // if indexing fails during sort index becomes inconsistent; tragically, sort() does not check
                // for non-transitivity and you can get IllegalArgumentException as a result
                LOGGER.error("Error while indexing literals, the index is no longer usable", e);

                // A failed sort yields an empty index marked DIRTY instead of an exception, so
                // callers must check the state.
                ArrayLiteralIndex noop = build(new LiteralEntry[0]);
                noop.markDirty();

                return noop;
            }

            return new ArrayLiteralIndex(SortedArray.build(literals.toArray(new LiteralEntry[0]), COMPARATOR));
        }
    }
}
