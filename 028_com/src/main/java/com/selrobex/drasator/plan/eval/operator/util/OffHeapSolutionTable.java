/*
 * Stores solutions off-heap, grouped by a key built from chosen attributes: a map goes from each
 * key to the address of an off-heap hash set holding the solutions with that key. The builder
 * turns each added solution into a key with its build sink and funnel, creates or views the set at
 * the mapped address and adds to it. It then passes the map and count to the table. Table lookups
 * rebuild the key with the table sink and funnel and view the set stored at that address. Close on
 * the table, or on a builder that was never built, frees every per-key set and then the map.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.hash.AbstractHasher;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.HashableObjectSerializer;
import com.selrobex.common.memory.HashableObjectSerializerImpl;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.ObjectSerializer;
import com.selrobex.common.memory.OffHeap;
import com.selrobex.common.memory.OffHeapHashSet;
import com.selrobex.common.memory.OffHeapMap;
import com.selrobex.common.memory.PrimitiveSerializers;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Longs;

import java.nio.charset.Charset;

/**
 * <p>A {@code SolutionTable} that stores all of the solutions off-heap.  Due to its use of off-heap memory, this
 * class <b>MUST</b> be explicitly {@link #close() closed} to free the allocated resources.</p>
 *
 */
public final class OffHeapSolutionTable extends AbstractSolutionTable {

    /**
     * The map that results from the Groupify transformation; the keys are stored off-heap as are the values
     */
    private final OffHeapMap<SolutionKey, Long> mMap;

    /**
     * The sink that was used while building the table
     */
    private final SolutionKeySink mTableSink;

    /**
     * Supplies the key attributes and, with mTableSink, the key used for lookups.
     */
    private final SolutionFunnel mTableFunnel;

    /**
     * Total number of solutions across all per-key sets, as counted by the builder.
     */
    private final long mSize;

    /**
     * Must be the serializer the sets were written with, since every view of a set reads through
     * it.
     */
    private final HashableObjectSerializer<Solution> mSolutionSerializer;

    public OffHeapSolutionTable(OffHeapMap<SolutionKey, Long> theMap, long theSize, SolutionKeySink theTableSink,
                                SolutionFunnel theTableFunnel, HashableObjectSerializer<Solution> theSolutionSerializer) {
        mMap = theMap;
        mTableSink = theTableSink;
        mTableFunnel = theTableFunnel;

        mSize = theSize;

        mSolutionSerializer = theSolutionSerializer;
    }

    /**
     * Defaults to no grouping and an unordered map.
     */
    public static SolutionTable.SolutionTableBuilder builder(MemoryPool thePool, int[] theKeys) {
        return builder(thePool, theKeys, false, false);
    }

    /**
     * Chooses the key type by key count: none is allowed only with groupify (zero-length
     * MultiSolutionKey and the all-attributes funnel), one uses SingleSolutionKey, and two or more
     * use a MultiSolutionKey of that length.
     */
    public static SolutionTable.SolutionTableBuilder builder(MemoryPool thePool, int[] theKeys, boolean theGroupify, boolean theOrdered) {
        if (theKeys.length == 0) {
            if (theGroupify) {
                //special empty multimap serializer, so just put bogus information in there
                return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(0), MultiSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.all(), true, theOrdered);
            }
            // Reached only with no keys and groupify false.
            throw new IllegalArgumentException();
        }
        else if (theKeys.length == 1) {
            return new OffHeapSolutionTableBuilder(thePool, SingleSolutionKey.serializer(), SingleSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, theOrdered);
        }
        else {
            return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(theKeys.length), MultiSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, theOrdered);
        }
    }

    /**
     * Always builds a grouping, ordered table; a solution length of 1 takes its own sink and
     * funnel pair, and any other length uses a MultiSolutionKey of that length.
     */
    public static SolutionTable.SolutionTableBuilder groupifyBuilder(MemoryPool thePool, int theSolnLength) {
        if (theSolnLength == 1) {
            return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(0), MultiSolutionKey.hasher(), SolutionKeySinks.one(), SolutionFunnels.of(0), true, true);
        }


        return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(theSolnLength), MultiSolutionKey.hasher(), SolutionKeySinks.many(theSolnLength), SolutionFunnels.all(), true, true);
    }

    /**
     * Each set's address is read from the map values and freed before the map itself is disposed,
     * since disposing the map first would lose those addresses.
     */
    private static void dispose(OffHeapMap<SolutionKey, Long> theMap, HashableObjectSerializer<Solution> theSerializer) {
        for (final long aAddress : theMap.values()) {
            OffHeapHashSet.view(OffHeap.system(), aAddress, theSerializer).dispose();
        }

        theMap.dispose();
    }

    @Override
    public int[] getKeyAttributes() {
        return mTableFunnel.getFunneledAttributes();
    }

    @Override
    public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) {
        // Must yield the same key the build side made for the same attribute values, or matching
        // solutions are not found.
        SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSoln);
        Long aResult = mMap.get(aKey);

        if (aResult == null) {
            // No set for this key means no compatible solutions.
            return Iterations.emptyIteration();
        }
        else {
            return Iterations.toIteration(OffHeapHashSet.view(OffHeap.system(), aResult,
                                                             mSolutionSerializer).iterator());
        }
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSolution);
        Long aResult = mMap.get(aKey);

        // The short-circuit keeps a null address from ever being viewed.
        return aResult != null && OffHeapHashSet.view(OffHeap.system(), aResult, mSolutionSerializer).contains(theSolution);
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        dispose(mMap, mSolutionSerializer);
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() throws OperatorException {
        // Each per-key set becomes a sequence, and those sequences are chained in the order the
        // map yields its values.
        return new ConcatSolutionSequenceIteration(Iterables.transform(mMap.values(), new Function<Long, SolutionSequence>() {
            @Override
            public SolutionSequence apply(Long input) {
                return new UnsafeSolutionSequence(OffHeapHashSet.view(OffHeap.system(), input, mSolutionSerializer));
            }
        }).iterator());
    }

    public static final class OffHeapSolutionTableBuilder implements SolutionTable.SolutionTableBuilder {

        /**
         * Set only by a build that returns this map, which decides whether close frees it.
         */
        private boolean mBuilt = false;

        /**
         * The map into which we add solutions
         */
        private final OffHeapMap<SolutionKey, Long> mMap;

        private final SolutionKeySink mBuildSink;

        private final Funnel<Solution> mBuildFunnel;

        private final SolutionKeySink mTableSink;

        private final SolutionFunnel mTableFunnel;

        /**
         * Stays null until the first add, which sizes it from that solution.
         */
        private HashableObjectSerializer<Solution> mSolutionSerializer;

        /**
         * Counts only solutions the sets accepted, which the table reports as its size.
         */
        private long mSize = 0;

        private final boolean mGroupify;

        /**
         * Has no fields, so one shared instance serves every builder.
         */
        private static final QuickHF HASH_FUNCTION = new QuickHF();

        /*package*/ OffHeapSolutionTableBuilder(MemoryPool thePool, ObjectSerializer<SolutionKey> theSolutionKeySerializer,
                                                Funnel<SolutionKey> theHashFunnel, SolutionKeySink theBuildSink,
                                                SolutionFunnel theBuildFunnel, boolean theGroupify, boolean theOrdered) {
            // Uses the same sink and funnel for building and for the table's later lookups.
            this(thePool, theSolutionKeySerializer, theHashFunnel, theBuildSink, theBuildFunnel, theBuildSink, theBuildFunnel,
                    theGroupify, theOrdered);
        }

        /*package*/ OffHeapSolutionTableBuilder(MemoryPool thePool, ObjectSerializer<SolutionKey> theSolutionKeySerializer,
                                                Funnel<SolutionKey> theHashFunnel, SolutionKeySink theBuildSink,
                                                Funnel<Solution> theBuildFunnel, SolutionKeySink theTableSink, SolutionFunnel theTableFunnel,
                                                boolean theGroupify, boolean theOrdered) {
            mBuildSink = theBuildSink;
            mBuildFunnel = theBuildFunnel;

            mTableSink = theTableSink;
            mTableFunnel = theTableFunnel;

            mGroupify = theGroupify;

            if (theOrdered) {
                // Both maps start with capacity 1024; theOrdered alone picks the linked variant.
                mMap = OffHeap.create(thePool).newLinkedHashMap(HASH_FUNCTION, new HashableObjectSerializerImpl<>(theSolutionKeySerializer, theHashFunnel), PrimitiveSerializers.LONG, 1024);
            }
            else {
                mMap = OffHeap.create(thePool).newHashMap(HASH_FUNCTION, new HashableObjectSerializerImpl<>(theSolutionKeySerializer, theHashFunnel), PrimitiveSerializers.LONG, 1024);
            }

        }

        @Override
        public boolean add(Solution theSolution) {
            // A null solution throws IllegalArgumentException.
            Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

            // avoid creating the serializer eagerly
            if (mSolutionSerializer == null) {
                mSolutionSerializer = new HashableObjectSerializerImpl<>(new SolutionSerializer(theSolution.size()), SolutionHashFunnel.Instance);
            }

            // Solutions with equal values in the key attributes map to equal keys and so share one
            // set.
            SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSolution);
            Long aResult = mMap.get(aKey);

            OffHeapHashSet<Solution> aArray;

            if (aResult == null) {
                //we do not know the expected size for any of the hashsets, so just use the minimum required space to
                //decrease overall memory usage
                aArray = OffHeap.system().newHashSet(HASH_FUNCTION, mSolutionSerializer,  2);
                // The map stores only the new set's address, which later views and dispose read.
                mMap.put(aKey, aArray.address());
            } else {
                aArray = OffHeapHashSet.view(OffHeap.system(), aResult, HASH_FUNCTION, mSolutionSerializer);
            }

            boolean found = false;

            // Without groupify, the contains check is skipped and the solution goes straight to
            // add.
            if (mGroupify) {
                found = aArray.contains(theSolution);
            }

            if (mGroupify && found) {
                return false;
            }

            // Counted only when the set accepts the solution, so the size matches what is stored.
            boolean aAdded = aArray.add(theSolution);

            if (aAdded) {
                mSize += 1;
            }

            return aAdded;
        }

        @Override
        public SolutionTable build() {
            Preconditions.checkState(!mBuilt, "Cannot build table more than once");

            // mBuilt stays false here, so close still frees the map and any sets made by earlier
            // adds.
            if (mSize == 0L) {
                return SolutionTables.empty();
            }

            // Set before returning so close leaves the memory to the new table, which then owns
            // freeing it.
            mBuilt = true;
            return new OffHeapSolutionTable(mMap, mSize, mTableSink, mTableFunnel, mSolutionSerializer);
        }

        @Override
        public void close() throws OperatorException {
            if (!mBuilt) {
                //if build was not called, then we need to free managed memory
                OffHeapSolutionTable.dispose(mMap, mSolutionSerializer);
            }
        }
    }

    /**
     * A very quick and dirty hash which sums the longs it is given; only putLong is supported
     */
    private static final class QuickHF implements HashFunction {

        @Override
        public <T> HashCode hashObject(T instance, Funnel<? super T> funnel) {
            return newHasher().putObject(instance, funnel).hash();
        }

        @Override
        public int bits() {
            return 0;
        }

        @Override
        public HashCode hashUnencodedChars(CharSequence input) {
            return newHasher().putUnencodedChars(input).hash();
        }

        @Override
        public HashCode hashString(CharSequence input, Charset charset) {
            return newHasher().putString(input, charset).hash();
        }

        @Override
        public HashCode hashInt(int input) {
            return newHasher().putInt(input).hash();
        }

        @Override
        public HashCode hashLong(long input) {
            return newHasher().putLong(input).hash();
        }

        @Override
        public HashCode hashBytes(byte[] input) {
            return newHasher().putBytes(input).hash();
        }

        @Override
        public HashCode hashBytes(byte[] input, int off, int len) {
            return newHasher().putBytes(input, off, len).hash();
        }

        @Override
        public Hasher newHasher(int expectedInputSize) {
            // A negative size is rejected; otherwise the size hint is ignored.
            Preconditions.checkArgument(expectedInputSize >= 0);

            return newHasher();
        }

        @Override
        public Hasher newHasher() {
            // Each hasher starts a fresh sum at 0, so hashes do not carry over between objects.
            return new HashBrown();
        }
    }

    private static final class HashBrown extends AbstractHasher {

        /**
         * Sums wrap around on long overflow. For example, putLong(3) then putLong(5) gives 8, and
         * so does 5 then 3, so equality must tell such keys apart.
         */
        private long mHash = 0;

        @Override
        public Hasher putByte(byte theByte) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Hasher putBytes(byte[] theBytes, int theOff, int theLen) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Hasher putShort(short theShort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Hasher putInt(int theInt) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Hasher putLong(long theLong) {
            mHash += theLong;
            return this;
        }

        @Override
        public Hasher putChar(char theChar) {
            throw new UnsupportedOperationException();
        }

        @Override
        public HashCode hash() {
            // Longs.hashCode folds the 64-bit sum to an int by XOR of its two halves, so a sum of
            // 8 stays 8.
            return HashCode.fromLong(Longs.hashCode(mHash));
        }
    }


    /**
     * Feeds every attribute value in index order, so under the summing hasher a solution's hash is
     * the sum of its values.
     */
    public static enum SolutionHashFunnel implements Funnel<Solution> {
        Instance;


        @Override
        public void funnel(Solution theSoln, PrimitiveSink theSink) {
            int aSize = theSoln.size();

            for (int i = 0; i < aSize; i++) {
                theSink.putLong(theSoln.get(i));
            }
        }
    }
}
