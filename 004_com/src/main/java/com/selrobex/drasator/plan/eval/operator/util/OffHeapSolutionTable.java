/*
 * Groups solutions into off-heap collections keyed by a SolutionKey built from chosen attributes,
 * so a probe solution's matches are found with one hash lookup. A builder turns each added
 * solution into its key and stores the solution in an off-heap list or hash set. An off-heap map
 * from key to that collection's address ties the two together. build hands the map to a table,
 * which from then on owns and disposes it. Inserters decide the collection kind: list inserters
 * keep duplicates, while the unique inserter drops repeated solutions. A builder that has not been
 * built can be written as its size plus map address and read back as a view onto the same map.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.FixedSizeObjectSerializer;
import com.selrobex.common.memory.HashableObjectSerializer;
import com.selrobex.common.memory.HashableObjectSerializerImpl;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeap;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapCollection;
import com.selrobex.common.memory.OffHeapHashMap;
import com.selrobex.common.memory.OffHeapHashSet;
import com.selrobex.common.memory.OffHeapMap;
import com.selrobex.common.memory.PrimitiveSerializers;
import com.selrobex.drasator.plan.eval.operator.Canceller;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;

import java.io.IOException;
import java.util.Iterator;

/**
 * An off-heap representation of a solution table
 */
public final class OffHeapSolutionTable extends AbstractSolutionTable {
    /**
     * Maps each key to the off-heap address of the collection holding every solution with that
     * key; this is the map the builder filled, now owned by this table.
     */
    private final OffHeapMap<SolutionKey, Long> mMap;
    /**
     * Used with mTableFunnel to turn a probe solution into the same kind of key the builder
     * stored, so lookups in compatibleWith and contains hit the stored entries.
     */
    private final SolutionKeySink mTableSink;
    /**
     * Also the source of getKeyAttributes, so the reported attributes are exactly those that make
     * up the key.
     */
    private final SolutionFunnel mTableFunnel;
    /**
     * Number of stored solutions, not number of keys; fixed at build time.
     */
    private final long mSize;
    /**
     * Turns a stored address back into a collection object; the builder passes its inserter here,
     * so each view matches the kind of collection the inserter created.
     */
    private final OffHeapCollection.View<Solution> mOffHeapView;

    /**
     * Guards close so the map and its collections are disposed only once.
     */
    private boolean mClosed = false;

    /**
     * Only build calls this, after marking the builder built so that the builder's close no longer
     * disposes the map.
     */
    private OffHeapSolutionTable(final OffHeapMap<SolutionKey, Long> theMap,
                                 final long theSize,
                                 final SolutionKeySink theTableSink,
                                 final SolutionFunnel theTableFunnel,
                                 final OffHeapCollection.View<Solution> theView) {
        mMap = theMap;
        mTableSink = theTableSink;
        mTableFunnel = theTableFunnel;
        mSize = theSize;
        mOffHeapView = theView;
    }

    /**
     * Create an off-heap solution sequence builder
     * @param thePool The memory pool for off-heap colections
     * @param theFactory A factory to create sequences
     * @param theKeys The key attributes sot look up matches
     * @return A builder over off-heap primitives
     */
    public static CopyingSolutionSequenceBuilders.IterableTableBuilder builder(final MemoryPool thePool, final SolutionFactory<?> theFactory, final int[] theKeys) {
        // With no key attributes the table dedupes whole solutions instead of grouping them by
        // key.
        if (theKeys == null || theKeys.length == 0) {
            return distinctBuilder(thePool, theFactory);
        }

        // One key attribute uses the single-value key layout; two or more use the multi-value
        // layout sized to the attribute count. Both store each key's solutions in off-heap lists,
        // which keep duplicates.
        if (theKeys.length == 1) {
            return new OffHeapSolutionTableBuilder<>(thePool,
                                                     simpleFixedSizeArrayInserter(theFactory),
                                                     SingleSolutionKey.serializer(),
                                                     SingleSolutionKey.hasher(),
                                                     SolutionKeySinks.of(theKeys.length),
                                                     SolutionFunnels.of(theKeys));
        }
        else {
            return new OffHeapSolutionTableBuilder<>(thePool,
                                                     simpleFixedSizeArrayInserter(theFactory),
                                                     MultiSolutionKey.serializer(theKeys.length),
                                                     MultiSolutionKey.hasher(),
                                                     SolutionKeySinks.of(theKeys.length),
                                                     SolutionFunnels.of(theKeys));
        }
     }

    /**
     * Create an off-heap distinct solution sequence builder
     * @param thePool The memory pool to allocate from
     * @param theFactory A factory to create solutions
     * @return An off-heap distinct solution builder
     */
    public static OffHeapSolutionTableBuilder<Solution> distinctBuilder(final MemoryPool thePool, final SolutionFactory<?> theFactory) {
        // For a one-attribute solution the key is attribute 0 alone; otherwise every attribute is
        // funneled, so the key covers the whole solution and the hash-set values reject exact
        // repeats.
        if (theFactory.getSolutionSize() == 1) {
            return new OffHeapSolutionTableBuilder<>(thePool,
                                                     uniqueInserter(theFactory),
                                                     SingleSolutionKey.serializer(),
                                                     SingleSolutionKey.hasher(),
                                                     SolutionKeySinks.one(),
                                                     SolutionFunnels.of(0));
        }
        else {
            return new OffHeapSolutionTableBuilder<>(thePool,
                                                     uniqueInserter(theFactory),
                                                     MultiSolutionKey.serializer(theFactory.getSolutionSize()),
                                                     MultiSolutionKey.hasher(),
                                                     SolutionKeySinks.many(theFactory.getSolutionSize()),
                                                     SolutionFunnels.all());
        }
    }

    /**
     * Create a factory for creating off-heap distinct builders, and their serializers
     * @param thePool The memory pool to allocate from
     * @param theFactory A factory to create solutions
     * @return A factory for generating distinct off-heap solution table builders
     */
    public static SerializableSolutionTableBuilderFactory<OffHeapSolutionTableBuilder<?>> distinctFactory(final MemoryPool thePool, final SolutionFactory<?> theFactory) {
        // Pairs a builder supplier with a serializer configured the same way as distinctBuilder,
        // so a builder written by one side is read back with the same key layout and inserter.
        return new SerializableSolutionTableBuilderFactory<OffHeapSolutionTableBuilder<?>>() {
            @Override
            public SolutionTableBuilderSerializer getSerializer() {
                if (theFactory.getSolutionSize() == 1) {
                    return new OffHeapSolutionTableBuilderSerializer<>(thePool,
                            uniqueInserter(theFactory),
                            SingleSolutionKey.serializer(),
                            SingleSolutionKey.hasher(),
                            SolutionKeySinks.one(),
                            SolutionFunnels.of(0));
                }
                else {
                    return new OffHeapSolutionTableBuilderSerializer<>(thePool,
                            uniqueInserter(theFactory),
                            MultiSolutionKey.serializer(theFactory.getSolutionSize()),
                            MultiSolutionKey.hasher(),
                        SolutionKeySinks.many(theFactory.getSolutionSize()),
                        SolutionFunnels.all());
                }
            }

            // Each call makes a new builder with its own off-heap map.
            @Override
            public OffHeapSolutionTableBuilder<Solution> get() {
                return distinctBuilder(thePool, theFactory);
            }
        };
    }

    /**
     * Frees each per-key collection first, reading their addresses from the map, and only then the
     * map, since the addresses can no longer be read once the map is gone.
     */
    private static void dispose(OffHeapMap<SolutionKey, Long> theMap, OffHeapCollection.View<Solution> theView) {
        for (long aAddress : theMap.values()) {
            OffHeapCollection<Solution> aCollection = theView.getView(aAddress);
            aCollection.dispose();
        }
        theMap.dispose();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getKeyAttributes() {
        return mTableFunnel.getFunneledAttributes();
    }
    /**
     * Get an iterator for all solutions compatible with a specific solution
     * @param theSoln The solution to check compatibility with
     * @return An iterator over the solutions that match
     */
    @Override
    public Iterator<Solution> compatibleWith(final Solution theSoln) {
        // Built with the table's sink and funnel; a solution whose key values were never added
        // finds no entry and yields an empty iterator.
        SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSoln);
        // get the off-heap address
        Long aResult = mMap.get(aKey);
        // if it's null
        if (aResult == null) {
            // return the empty iterator
            return ImmutableSet.<Solution>of().iterator();
        }
        // and get the view, the iterator
        return mOffHeapView.getView(aResult).iterator();
    }

    /**
     * Check if this table contains a specific solution
     * @param theSolution The solution to check
     * @return If the specific solution is in the table
     * @throws OperatorException
     */
    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSolution);
        // get the off-heap address
        Long aResult = mMap.get(aKey);
        // if it's null
        if (aResult == null) {
            return false;
        }
        // Only the one collection under the solution's key is searched, and that collection
        // decides equality.
        return mOffHeapView.getView(aResult).contains(theSolution);
    }

    @Override
    public boolean isEmpty() {
        // build never creates this class for zero solutions, so tables it returns report false
        // here.
        return size() == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        if (!mClosed) {
            // Set before disposing, so a second close does nothing.
            mClosed = true;
            dispose(mMap, mOffHeapView);
        }
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        return iterator(mMap.values(), mOffHeapView);
    }

    /**
     * Addresses become views lazily as iteration reaches them, and the per-key sequences are
     * chained, so solutions come out grouped by key in the map's value order.
     */
    private static CloseableIterator<Solution> iterator(Iterable<Long> theAddresses, OffHeapCollection.View<Solution> theView) {
        return new ConcatSolutionSequenceIterator(Iterables.transform(theAddresses,
                                                                      theAddress -> new UnsafeSolutionSequence(theView.getView(theAddress))));
    }

    /**
     * Inserter for keyed tables: each key's solutions go into an off-heap object list, which keeps
     * duplicates, allocated from the system off-heap rather than the builder's pool.
     */
    static SimpleOffHeapFixedSizeSolutionInserter simpleFixedSizeArrayInserter(final SolutionFactory<?> theFactory) {
        return new SimpleOffHeapFixedSizeSolutionInserter(theFactory.createSolutionSerializer()) {
            @Override
            public OffHeapCollection<Solution> create(final long theExpectedSize) {
                return OffHeap.system().newObjectList(mHashableSerializer, theExpectedSize);
            }

            @Override
            public OffHeapCollection<Solution> getView(final long theAddress) {
                // Re-attaches a list at a stored address with the same hashable serializer it was
                // created with.
                return OffHeapArrayList.view(OffHeap.system(), theAddress, mHashableSerializer);
            }
        };
    }

    /**
     * Values become off-heap hash sets, so adding an equal solution under the same key is
     * rejected.
     */
    static UniqueOffHeapSolutionInserter uniqueInserter(final SolutionFactory<?> theFactory) {
        return new UniqueOffHeapSolutionInserter(theFactory.createSolutionSerializer());
    }

    /**
     * Hashes a solution by feeding each cursor's long value into the sink in iteration order, so
     * two solutions with the same values in the same order hash alike.
     */
    public enum SolutionHashFunnel implements Funnel<Solution> {
        Instance;

        @Override
        public void funnel(final Solution theSoln, final PrimitiveSink theSink) {
            theSoln.forEach(theCursor -> {
                theSink.putLong(theCursor.value);
            });
        }
    }

    /**
     * A serializer for serializing off-heap solution table builders
     *
     * @param <T> The kind of solution to insert into the table
     */
    static class OffHeapSolutionTableBuilderSerializer<T extends Solution> implements SolutionTableBuilderSerializer {
        private final MemoryPool mPool;
        private final FixedSizeObjectSerializer<SolutionKey> mSolutionKeySerializer;
        private final Funnel<SolutionKey> mHashFunnel;
        private final SolutionKeySink mBuildSink;
        private final SolutionFunnel mBuildFunnel;
        private final OffHeapSolutionInserter<T> mSolutionInserter;

        OffHeapSolutionTableBuilderSerializer(final MemoryPool thePool,
                                              final OffHeapSolutionInserter<T> theSolutionInserter,
                                              final FixedSizeObjectSerializer<SolutionKey> theSolutionKeySerializer,
                                              final Funnel<SolutionKey> theHashFunnel,
                                              final SolutionKeySink theBuildSink,
                                              final SolutionFunnel theBuildFunnel) {
            mPool = thePool;
            mSolutionKeySerializer = theSolutionKeySerializer;
            mHashFunnel = theHashFunnel;
            mBuildSink = theBuildSink;
            mBuildFunnel = theBuildFunnel;
            mSolutionInserter = theSolutionInserter;
        }

        /**
         * Reverses write: reads two longs, the solution count and then the map address, and wraps
         * the existing map as a view instead of copying it.
         */
        @Override
        public SolutionTable.SolutionTableBuilder read(final ByteReader theReader) throws IOException {
            long aSize = theReader.readLong();
            long aMapAddress = theReader.readLong();
            // Uses the same hash function and key serializer as the builder that wrote it; other
            // settings would look keys up in the wrong slots.
            OffHeapMap<SolutionKey, Long> aAddressMap = OffHeapHashMap.view(mPool,
                    aMapAddress,
                    OffHeapSolutionTableBuilder.HASH_FUNCTION,
                    new HashableObjectSerializerImpl<>(mSolutionKeySerializer, mHashFunnel),
                    PrimitiveSerializers.LONG);
            // The build sink and funnel double as the table sink and funnel, as in the
            // six-argument constructor.
            OffHeapSolutionTableBuilder<T> aBuilder = new OffHeapSolutionTableBuilder<>(mSolutionInserter,
                    mBuildSink,
                    mBuildFunnel,
                    mBuildSink,
                    mBuildFunnel,
                    aAddressMap);
            // Restores the count, which the map alone cannot give because it holds keys, not
            // solutions.
            aBuilder.mSize = aSize;
            return aBuilder;
        }

        @Override
        public void write(final SolutionTable.SolutionTableBuilder theObj, final ByteWriter theWriter) throws IOException {
            OffHeapSolutionTableBuilder aBuilder = (OffHeapSolutionTableBuilder) theObj;
            // Once built, the map belongs to the table and may be disposed, so only an unbuilt
            // builder can be written.
            Preconditions.checkArgument(!aBuilder.mBuilt, "The table builder has been built");
            theWriter.writeLong(aBuilder.mSize);
            theWriter.writeLong(aBuilder.mMap.address());
        }

        @Override
        public int sizeOf(final SolutionTable.SolutionTableBuilder theObj) {
            // Two eight-byte longs, matching what write emits.
            return 16;
        }
    }

    /**
     * A builder for off-heap solution tables
     *
     * @param <T> The solution type that can be inserted into the builder
     */
    public static class OffHeapSolutionTableBuilder<T extends Solution> implements CopyingSolutionSequenceBuilders.IterableTableBuilder {
        /**
         * Set by build when the map passes to a table; keeps close from disposing it.
         */
        private boolean mBuilt = false;
        private boolean mClosed = false;
        /**
         * Key to address of that key's collection; created with initial capacity 1024 unless read
         * from a serialized builder.
         */
        private final OffHeapMap<SolutionKey, Long> mMap;
        private final SolutionKeySink mBuildSink;
        private final Funnel<Solution> mBuildFunnel;
        private final SolutionKeySink mTableSink;
        private final SolutionFunnel mTableFunnel;
        private long mSize = 0L;
        protected final OffHeapSolutionInserter<T> mSolutionInserter;
        /**
         * Shared by the key map, the unique inserter's hash sets and read, so a reopened map
         * hashes keys exactly as when they were written.
         */
        static final HashFunction HASH_FUNCTION = Hashing.goodFastHash(64);

        OffHeapSolutionTableBuilder(final MemoryPool thePool,
                                    OffHeapSolutionInserter<T> theInserter,
                                    final FixedSizeObjectSerializer<SolutionKey> theSolutionKeySerializer,
                                    final Funnel<SolutionKey> theHashFunnel,
                                    final SolutionKeySink theBuildSink,
                                    final SolutionFunnel theBuildFunnel) {
            // Uses the same sink and funnel both for adding and for probing the finished table.
            this (thePool,
                    theInserter,
                    theSolutionKeySerializer,
                    theHashFunnel,
                    theBuildSink,
                    theBuildFunnel,
                    theBuildSink,
                    theBuildFunnel);
        }

        OffHeapSolutionTableBuilder(final MemoryPool thePool,
                                    OffHeapSolutionInserter<T> theInserter,
                                    final FixedSizeObjectSerializer<SolutionKey> theSolutionKeySerializer,
                                    final Funnel<SolutionKey> theHashFunnel,
                                    final SolutionKeySink theBuildSink,
                                    final Funnel<Solution> theBuildFunnel,
                                    final SolutionKeySink theTableSink,
                                    final SolutionFunnel theTableFunnel) {
            // The key map comes from the given pool, hashing keys with HASH_FUNCTION over the key
            // serializer and hash funnel, and storing long values that are collection addresses.
            this(theInserter,
                    theBuildSink,
                    theBuildFunnel,
                    theTableSink,
                    theTableFunnel,
                    OffHeap.<SolutionKey, Long>create(thePool).newHashMap(HASH_FUNCTION,
                                                                   new HashableObjectSerializerImpl<>(theSolutionKeySerializer, theHashFunnel),
                                                                   PrimitiveSerializers.LONG,
                                                                   1024));
        }

        private OffHeapSolutionTableBuilder(final OffHeapSolutionInserter<T> theInserter,
                                    final SolutionKeySink theBuildSink,
                                    final Funnel<Solution> theBuildFunnel,
                                    final SolutionKeySink theTableSink,
                                    final SolutionFunnel theTableFunnel,
                                    OffHeapMap<SolutionKey, Long> theAddressMap) {
            mBuildSink = theBuildSink;
            mBuildFunnel = theBuildFunnel;
            mTableSink = theTableSink;
            mTableFunnel = theTableFunnel;
            mSolutionInserter = theInserter;
            mMap = theAddressMap;
        }

        @Override
        public Iterator<Solution> iterator() {
            // The inserter serves as the view, so each collection is read back as the kind the
            // inserter created.
            return OffHeapSolutionTable.iterator(mMap.values(), mSolutionInserter);
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(Solution theSolution) {
            Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");
            return add(theSolution, mSolutionInserter);
        }

        /**
         * Shared by add and copyFrom: the passed inserter decides how a solution joins an existing
         * collection, while new collections always come from mSolutionInserter.
         */
        private boolean add(Solution theSolution, OffHeapSolutionInserter<?> theInserter) {
            // create the key for the solution
            SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSolution);
            // look up the encoded offheap address value
            Long aOffHeapAddress = mMap.get(aKey);

            // For a key's first solution, a new collection sized for two is created, the head form
            // of the solution added, and its address recorded. Otherwise the inserter adds into
            // the existing collection: a null result means it was a duplicate and nothing changes,
            // and since adding can move the collection, a changed address is written back. For
            // example, with the unique inserter, adding the same solution twice gives size 1 and
            // the second add returns false.
            if (aOffHeapAddress == null) {
                Solution aInserted = theInserter.head(theSolution);
                OffHeapCollection<Solution> aArray = mSolutionInserter.create(2);
                aArray.add(aInserted);
                mMap.put(aKey, aArray.address());
                mSize += 1;
                return true;
            }
            else {
                // if we have a value, add to it
                if (theInserter.insert(theSolution, aOffHeapAddress) == null) {
                    // it wasn't inserted
                    return false;
                }
                // it was inserted
                // if the address changed
                if (theInserter.getLastOffHeapAddress() != aOffHeapAddress) {
                    // update
                    mMap.put(aKey, theInserter.getLastOffHeapAddress());
                }
                // but we added to the overall solutuon count
                mSize += 1;

                return true;
            }
        }

        @Override
        public void copyFrom(IterableSolutionSequenceBuilder theSource, Canceller theCanceller) throws OperatorException {
            // Wraps the table's inserter so that inserts are a plain add on the same collection
            // kind, while creation and views still follow mSolutionInserter.
            CopyingSolutionInserter aInserter = new CopyingSolutionInserter(mSolutionInserter);
            for (Solution aSolution : theSource) {
                // Checked before each solution; when canceled, handleCancel runs in place of the
                // add for that solution.
                if (!theCanceller.isCanceled()) {
                    add(aSolution, aInserter);
                }
                else {
                    theCanceller.handleCancel();
                }
            }
        }

        @Override
        public SolutionTable build() {
            Preconditions.checkState(!mBuilt, "Cannot build table more than once");
            Preconditions.checkState(!mClosed, "Cannot build table after closing the builder");
            // An empty builder gets the shared empty table; mBuilt stays false, so close still
            // frees this builder's map.
            if (mSize == 0) {
                return SolutionTables.empty();
            }
            // From here the map belongs to the new table.
            mBuilt = true;
            return new OffHeapSolutionTable(mMap, mSize, mTableSink, mTableFunnel, mSolutionInserter);
        }

        @Override
        public void close() throws OperatorException {
            // After build the table owns the map, so only an unbuilt builder frees it; the flag
            // keeps repeated calls from freeing twice.
            if (!mBuilt && !mClosed) {
                mClosed = true;
                dispose(mMap, mSolutionInserter);
            }
        }

    }

    /**
     * A solution inserter optimized for inserting into the fresh solution table
     */
    private static class CopyingSolutionInserter extends SimpleOffHeapSolutionInserter {
        /**
         * Supplies view and create; insert comes from SimpleOffHeapSolutionInserter, so its result
         * is always the solution itself.
         */
        private final OffHeapSolutionInserter<?> mInserter;

        public CopyingSolutionInserter(final OffHeapSolutionInserter<?> theInserter) {
            super(theInserter.getSerializer());
            mInserter = theInserter;
        }

        @Override
        public OffHeapCollection<Solution> getView(final long theAddress) {
            return mInserter.getView(theAddress);
        }

        @Override
        public OffHeapCollection<Solution> create(final long theExpectedSize) {
            return mInserter.create(theExpectedSize);
        }
    }

    /**
     * A solution inserter that performs distinct inserts into off-heap hash set
     */
    private static class UniqueOffHeapSolutionInserter extends SimpleOffHeapFixedSizeSolutionInserter {

        public UniqueOffHeapSolutionInserter(final FixedSizeSolutionSerializer theSerializer) {
            super(theSerializer);
        }

        @Override
        public OffHeapCollection<Solution> getView(final long theAddress) {
            // Same hash function and hashable serializer as create, so a set reopened at an
            // address finds its existing entries.
            return OffHeapHashSet.view(OffHeap.system(), theAddress, OffHeapSolutionTableBuilder.HASH_FUNCTION, mHashableSerializer);
        }

        @Override
        public OffHeapCollection<Solution> create(final long theExpectedSize) {
            return OffHeap.system().<Solution>newHashSet(OffHeapSolutionTableBuilder.HASH_FUNCTION, mHashableSerializer, theExpectedSize);
        }

        @Override
        public Solution insert(Solution theSolution, Long theExisting) {
            // Reopens the key's set at its stored address; the set's add decides whether the
            // solution is already present.
            OffHeapCollection<Solution> aArray = OffHeapHashSet.view(OffHeap.system(), theExisting, OffHeapSolutionTableBuilder.HASH_FUNCTION, mHashableSerializer);
            boolean aResult = aArray.add(theSolution);
            // Recorded whether or not the add succeeded; the builder compares it with the stored
            // address to see if the set moved.
            mLastOffHeapAddress = aArray.address();

            // Null tells the builder the solution was a duplicate, so the size stays unchanged.
            return aResult ? theSolution: null;
        }
    }

    /**
     * A simple off-heap fixed-size solution inserter that inserts into contiguous data structures
     */
    static abstract class SimpleOffHeapFixedSizeSolutionInserter extends BaseOffHeapFixedSizeSolutionInserter<Solution> {
        SimpleOffHeapFixedSizeSolutionInserter(FixedSizeSolutionSerializer theSerializer) {
            super(theSerializer);
        }

        @Override
        public Solution head(Solution theSolution) {
            // A key's first solution is stored as given, with no conversion.
            return theSolution;
        }

        @Override
        public Solution insert(Solution theSolution, Long theAddress) {
            // Lists accept every add, so the result is never null; the address after the add is
            // kept for the builder.
            OffHeapCollection<Solution> aArray = getView(theAddress);
            aArray.add(theSolution);
            mLastOffHeapAddress = aArray.address();

            return theSolution;
        }
    }

    /**
     * A simple off-heap solution inserter that inserts into contiguous data structures
     */
    static abstract class SimpleOffHeapSolutionInserter extends BaseOffHeapSolutionInserter<Solution> {
        /**
         * Same as the fixed-size variant but accepts any SolutionSerializer;
         * CopyingSolutionInserter builds on it.
         */
        SimpleOffHeapSolutionInserter(SolutionSerializer theSerializer) {
            super(theSerializer);
        }

        @Override
        public Solution head(Solution theSolution) {
            return theSolution;
        }

        @Override
        public Solution insert(Solution theSolution, Long theAddress) {
            OffHeapCollection<Solution> aArray = getView(theAddress);
            aArray.add(theSolution);
            mLastOffHeapAddress = aArray.address();

            return theSolution;
        }
    }

    /**
     * A base implementation for solution inserters
     * @param <T>
     */
    static abstract class BaseOffHeapFixedSizeSolutionInserter<T extends Solution> extends BaseOffHeapSolutionInserter<T> implements OffHeapFixedSizeSolutionInserter<T> {
        /**
         * Pairs the fixed-size serializer with SolutionHashFunnel so off-heap lists and sets can
         * both serialize and hash solutions.
         */
        final HashableObjectSerializer<Solution> mHashableSerializer;

        BaseOffHeapFixedSizeSolutionInserter(FixedSizeSolutionSerializer theSerializer) {
            super(theSerializer);
            mHashableSerializer = new HashableObjectSerializerImpl<>(theSerializer, SolutionHashFunnel.Instance);
        }

        @Override
        public HashableObjectSerializer<Solution> getHashableSolutionSerializer() {
            return mHashableSerializer;
        }

        @Override
        public FixedSizeSolutionSerializer getSerializer() {
            // The cast holds because the only constructor takes a FixedSizeSolutionSerializer.
            return (FixedSizeSolutionSerializer) super.getSerializer();
        }
    }

    /**
     * A inserter that performs the necessary book keeping operations for managing insertion into off-heap collections
     * @param <T> The specific type of objects that can be inserted
     */
    static abstract class BaseOffHeapSolutionInserter<T extends Solution> implements OffHeapSolutionInserter<T> {

        final SolutionSerializer mSolutionSerializer;
        /**
         * Address of the collection touched by the latest insert; the builder reads it right after
         * each insert, so only the most recent value matters.
         */
        long mLastOffHeapAddress;

        BaseOffHeapSolutionInserter(SolutionSerializer theSerializer) {
            mSolutionSerializer = theSerializer;
        }

        @Override
        public SolutionSerializer getSerializer() {
            return mSolutionSerializer;
        }

        @Override
        public long getLastOffHeapAddress() {
            return mLastOffHeapAddress;
        }
    }

}
