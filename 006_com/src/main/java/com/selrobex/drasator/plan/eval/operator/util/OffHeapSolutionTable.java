/*
 * Groups solutions into an off-heap hash map whose key is built from chosen solution positions and
 * whose value is the address of an off-heap hash set holding every added solution with that key. A
 * builder's add derives the key through a key sink and funnel, finds or creates the per-key set,
 * and counts each solution it stores. Build hands the map, count and serializer to a table that
 * only reads them, recomputing keys the same way for lookups. Builder and table share one map, so
 * after a successful build only the table's close frees it. An unbuilt builder frees it in its own
 * close.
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
* <p>A {@link SolutionTable} implementation backed by off heap data structures.</p>
*
* @see SolutionTables
*/
public final class OffHeapSolutionTable implements SolutionTable {

	/**
	 * Maps each key to the raw address of its per-key solution set; the sets are re-viewed from
	 * that address on every access.
	 */
	private final OffHeapMap<SolutionKey, Long> mMap;

	private final SolutionKeySink mTableSink;
	private final Funnel<Solution> mTableFunnel;

	/**
	 * Count fixed by the builder: without grouping it includes duplicates, with grouping it counts
	 * each distinct solution once.
	 */
	private final long mSize;

	private final HashableObjectSerializer<Solution> mSolutionSerializer;

	public OffHeapSolutionTable(OffHeapMap<SolutionKey, Long> theMap, long theSize, SolutionKeySink theTableSink, Funnel<Solution> theTableFunnel, HashableObjectSerializer<Solution> theSolutionSerializer) {
		mMap = theMap;
		mTableSink = theTableSink;
		mTableFunnel = theTableFunnel;
		mSize = theSize;
		mSolutionSerializer = theSolutionSerializer;
	}

	/**
	 * Non-grouping, unordered builder.
	 */
	public static SolutionTableBuilder builder(MemoryPool thePool, int[] theKeys) {
		return builder(thePool, theKeys, false, false);
	}

	/**
	 * An empty key list is allowed only when grouping, and then groups on all values. One key uses
	 * the single-key serializer; more keys use the multi-key one. When theOrdered is set, the map
	 * keeps keys in insertion order.
	 */
	public static SolutionTableBuilder builder(MemoryPool thePool, int[] theKeys, boolean theGroupify, boolean theOrdered) {
		if (theKeys.length == 0) {
			if (theGroupify) {
				// We have a groupify builder where we're grouping by *all*
				return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(0), MultiSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.all(), true, theOrdered);
			}
			else {
				// Keying on nothing without grouping is rejected, with no message.
				throw new IllegalArgumentException();
			}
		}
		else if (theKeys.length == 1) {
			return new OffHeapSolutionTableBuilder(thePool, SingleSolutionKey.serializer(), SingleSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, theOrdered);
		}

		return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(theKeys.length), MultiSolutionKey.hasher(), SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, theOrdered);
	}

	/**
	 * <p>Create a builder for a groupify operation.  This has the effect of producing a table containing no duplicates.</p>
	 */
	public static SolutionTableBuilder groupifyBuilder(MemoryPool thePool, int theSolnLength) {
		// Always grouping and ordered. A one-column solution is keyed on position 0 through the
		// one-value sink; wider solutions use a sink sized to theSolnLength and a funnel over all
		// values.
		if (theSolnLength == 1) {
			return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(0), MultiSolutionKey.hasher(), SolutionKeySinks.one(), SolutionFunnels.of(0), true, true);
		}
		else {
			return new OffHeapSolutionTableBuilder(thePool, MultiSolutionKey.serializer(theSolnLength), MultiSolutionKey.hasher(), SolutionKeySinks.many(theSolnLength), SolutionFunnels.all(), true, true);
		}
	}

	/**
	 * Each per-key set is freed before the map, because the map holds only their addresses. If
	 * nothing was ever added, the map is empty, so a null serializer is never used here.
	 */
	private static void dispose(OffHeapMap<SolutionKey, Long> theMap, HashableObjectSerializer<Solution> theSerializer) {
		for (long aAddress : theMap.values()) {
			OffHeapHashSet.view(OffHeap.system(), aAddress, theSerializer).dispose();
		}

		theMap.dispose();
	}

	@Override
	public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) {

		// The key must be computed exactly as during building; both builder constructors make the
		// table sink and funnel match the build ones.
		SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSoln);

		Long aResult = mMap.get(aKey);

		// An unknown key means no compatible solutions, so nothing is allocated.
		if (aResult == null) {
			return Iterations.emptyIteration();
		}
		else {
			return Iterations.toIteration(OffHeapHashSet.view(OffHeap.system(), aResult, mSolutionSerializer).iterator());
		}
	}


	@Override
	public boolean contains(Solution theSolution) throws OperatorException {
		SolutionKey aKey = SolutionKeySinks.keyFor(mTableSink, mTableFunnel, theSolution);

		Long aResult = mMap.get(aKey);

		if (aResult != null) {
			// The key only narrows the search to one set; membership of the whole solution is then
			// checked inside that set.
			return OffHeapHashSet.view(OffHeap.system(), aResult, mSolutionSerializer).contains(theSolution);
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public long size() {
		// Returns the builder's count; nothing is recounted.
		return mSize;
	}

	@Override
	public void close() throws OperatorException {
		dispose(mMap, mSolutionSerializer);
	}

	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {

		// Concatenates the per-key sets in the map's key order, which is insertion order for an
		// ordered builder.
		return new ConcatSolutionSequenceIteration(Iterables.transform(mMap.values(), new Function<Long, SolutionSequence>() {
			@Override
			public SolutionSequence apply(Long input) {
				return new UnsafeSolutionSequence(OffHeapHashSet.view(OffHeap.system(), input, mSolutionSerializer));
			}
		}).iterator());
	}

	/**
	 * Feeds every value of a solution as a long. With the summing hasher this means (3, 5) and (5,
	 * 3) both hash from 8.
	 */
	public enum SolutionHashFunnel implements Funnel<Solution> {
		Instance;

		@Override
		public void funnel(Solution theSoln, PrimitiveSink theSink) {
			int aSize = theSoln.size();
			for (int i = 0; i < aSize; i++) {
				theSink.putLong(theSoln.get(i));
			}
		}
	}

	public static final class OffHeapSolutionTableBuilder implements SolutionTableBuilder {

		/**
		 * Set only by a build that has solutions; it decides whether close frees the map.
		 */
		private boolean mBuilt = false;

		private final OffHeapMap<SolutionKey, Long> mMap;

		private final SolutionKeySink mBuildSink;
		private final Funnel<Solution> mBuildFunnel;

		private final SolutionKeySink mTableSink;
		private final Funnel<Solution> mTableFunnel;

		/**
		 * Stays null until the first add sizes it from that solution.
		 */
		private HashableObjectSerializer<Solution> mSolutionSerializer;

		/**
		 * Incremented only when a solution is actually stored in a set.
		 */
		private long mSize = 0L;

		private final boolean mGroupify;

		/**
		 * Shared by every builder; it keeps no state because each hash uses a fresh hasher.
		 */
		private static final QuickHF HASH_FUNCTION = new QuickHF();

		OffHeapSolutionTableBuilder(MemoryPool thePool, ObjectSerializer<SolutionKey> theSolutionKeySerializer, Funnel<SolutionKey> theHashFunnel, SolutionKeySink theBuildSink, Funnel<Solution> theBuildFunnel, boolean theGroupify, boolean theOrdered) {
			// Passes the build sink and funnel again as the table's, so lookups key solutions the
			// same way adds did.
			this(thePool, theSolutionKeySerializer, theHashFunnel, theBuildSink, theBuildFunnel, theBuildSink, theBuildFunnel, theGroupify, theOrdered);
		}

		OffHeapSolutionTableBuilder(MemoryPool thePool, ObjectSerializer<SolutionKey> theSolutionKeySerializer, Funnel<SolutionKey> theHashFunnel, SolutionKeySink theBuildSink, Funnel<Solution> theBuildFunnel, SolutionKeySink theTableSink, Funnel<Solution> theTableFunnel, boolean theGroupify, boolean theOrdered) {
			mBuildSink = theBuildSink;
			mBuildFunnel = theBuildFunnel;

			mTableSink = theTableSink;
			mTableFunnel = theTableFunnel;

			mGroupify = theGroupify;

			// Starts with capacity 1024 and is allocated from the given pool, while the per-key
			// sets come from the system allocator.
			mMap = theOrdered ? OffHeap.create(thePool).newLinkedHashMap(HASH_FUNCTION, new HashableObjectSerializerImpl<>(theSolutionKeySerializer, theHashFunnel), PrimitiveSerializers.LONG, 1024L)
		                      : OffHeap.create(thePool).newHashMap(HASH_FUNCTION, new HashableObjectSerializerImpl<>(theSolutionKeySerializer, theHashFunnel), PrimitiveSerializers.LONG, 1024L);
		}

		@Override
		public SolutionTableBuilder add(Solution theSolution) {
			// A null solution fails with IllegalArgumentException.
			Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

			if (mSolutionSerializer == null) {
				// The serializer is sized from the first solution added; later solutions are assumed to have the same size.
				mSolutionSerializer = new HashableObjectSerializerImpl<>(new SolutionSerializer(theSolution.size()),
				                                                         SolutionHashFunnel.Instance);
			}

			SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSolution);

			Long aResult = mMap.get(aKey);

			OffHeapHashSet<Solution> aArray;

			// For a first-seen key, a set with initial size 2 is created and only its address is
			// stored. Later adds for that key view the same memory again.
			if (aResult == null) {
				aArray = OffHeap.system().newHashSet(HASH_FUNCTION, mSolutionSerializer, 2L);

				mMap.put(aKey, aArray.address());
			}
			else {
				aArray = OffHeapHashSet.view(OffHeap.system(), aResult, HASH_FUNCTION, mSolutionSerializer);
			}

			boolean found = false;

			// The duplicate check runs only when grouping. Adding the same solution twice leaves
			// mSize at 2 without grouping and at 1 with it.
			if (mGroupify) {
				found = aArray.contains(theSolution);
			}

			if (!(mGroupify && found)) {
				mSize++;
				aArray.add(theSolution);
			}

			return this;
		}

		@Override
		public SolutionTable build() {
			// A second build after a non-empty build throws IllegalStateException.
			Preconditions.checkState(!mBuilt, "Cannot build table more than once");
			// With nothing added, the shared empty table is returned and mBuilt stays false, so
			// this builder's close still frees the empty map.
			if (mSize == 0L) {
				return SolutionTables.empty();
			}
			// From here the table owns the map and the sets.
			mBuilt = true;
			return new OffHeapSolutionTable(mMap, mSize, mTableSink, mTableFunnel, mSolutionSerializer);
		}

		@Override
		public void close() throws OperatorException {
			// After a build the table owns the memory; freeing it here would leave the table
			// reading freed memory.
			if (!mBuilt) {
				OffHeapSolutionTable.dispose(mMap, mSolutionSerializer);
			}
		}
	}

	/**
	 * <p>A very simple hash function that sums the provided longs.</p>
	 */
	private static final class QuickHF implements HashFunction {
		/**
		 * Each method feeds a fresh summing hasher, so only long input works; hashInt and the
		 * three-argument hashBytes throw UnsupportedOperationException.
		 */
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
			Preconditions.checkArgument(expectedInputSize >= 0);

			return newHasher();
		}

		@Override
		public Hasher newHasher() {
			return new HashBrown();
		}
	}

	private static final class HashBrown extends AbstractHasher {

		/**
		 * Running sum of every long fed in, wrapping on overflow like any Java long addition.
		 */
		private long mHash = 0;

		@Override
		public Hasher putByte(byte theByte) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Hasher putBytes(byte[] theBytes, int theOffset, int theLength) {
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
			// Addition ignores order: putLong(3) then putLong(5) gives 8, the same as the reverse
			// order.
			mHash += theLong;
			return this;
		}

		@Override
		public Hasher putChar(char theChar) {
			throw new UnsupportedOperationException();
		}

		@Override
		public HashCode hash() {
			// Folds the 64-bit sum to an int as (int) (sum ^ (sum >>> 32)) and widens it; a sum of
			// 8 yields 8.
			return HashCode.fromLong(Longs.hashCode(mHash));
		}
	}
}
