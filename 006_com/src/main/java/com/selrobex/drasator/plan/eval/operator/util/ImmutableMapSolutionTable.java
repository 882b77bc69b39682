package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Suppliers2;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * An Immutable {@link com.selrobex.drasator.plan.eval.operator.SolutionTable} that is backed by a map; this can be unordered or ordered,
 * depending on the implementation the builder uses.
 * </p>
 *
 * <p>
 * Note: this class is internal and subject to change at any time: do not rely on it.
 * </p>
 */
public final class ImmutableMapSolutionTable extends AbstractMapSolutionTable {

	/**
	 * The count of solutions across all groups, not the number of keys; isEmpty and size rely on
	 * it rather than on the map.
	 */
	private final int mSize;

	/**
	 * Constructor
	 *
	 * @param theMap         the map containing the solutions
	 * @param theSize        the size contained in the table
	 * @param theKeySink     the sink to extract keys from solutions
	 * @param theSolnFunnel  the funnel to hash solutions - this should be compatible with the {@code theKeySink}, although it can hash
	 *                       all the values in the solution
	 */
	public ImmutableMapSolutionTable(final ImmutableMap<SolutionKey, SolutionSequence> theMap,
	                                 final int theSize,
	                                 final SolutionKeySink theKeySink,
	                                 final Funnel<Solution> theSolnFunnel) {
		// The map holds the same sequence objects the builder filled; build does not copy them.
		super(theMap, theKeySink, theSolnFunnel);

		mSize = theSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mSize;
	}

	/**
	 * Create a new SolutionTableBuilder for this solution table that can be used to collect solutions.  The table will be backed by a
	 * HashMap, and single values.
	 *
	 * @see #builderForValue(com.google.common.base.Supplier, SolutionKeySink, com.google.common.hash.Funnel)
	 */
	public static SolutionTable.SolutionTableBuilder builderForValue(final SolutionKeySink theTableSink,
	                                                                 final Funnel<Solution> theTableFunnel) {
		// Uses a HashSetMutableSolutionSequence per key, so adding an equal solution twice under
		// the same key is counted once.
		return builderForValue(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theTableSink, theTableFunnel);
	}

	/**
	 * Create a new SolutionTableBuilder for this solution table that can be used to collect solutions.  Rather than associating multiple
	 * solutions with a key, only one will be associated.
	 *
	 * @param  theSeq       a supplier for creating new sequences to hold solutions
	 * @param  theTableSink key sink to materialize keys from keys
	 * @return a new builder
	 */
	public static SolutionTable.SolutionTableBuilder builderForValue(final Supplier<? extends MutableSolutionSequence> theSeq,
																	 final SolutionKeySink theTableSink,
	                                                                 final Funnel<Solution> theTableFunnel) {
		// Building and the finished table key solutions differently. While collecting, the
		// one-value sink and the value funnel are used; the caller's sink and funnel are handed to
		// the table for its own lookups.
		return new ImmutableMapSolutionTableBuilder(theSeq,
		                                            SolutionKeySinks.one(),
		                                            theTableSink,
		                                            SolutionFunnels.value(), theTableFunnel);
	}

	/**
	 * @see #builder(com.google.common.base.Supplier, java.util.Collection)
	 */
	public static SolutionTable.SolutionTableBuilder builder(final Collection<Integer> theKeys) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKeys);
	}

	/**
	 * Create a new SolutionTableBuilder for this solution table that can be used to collect solutions.
	 *
	 * @param  theSeq    a supplier for creating new sequences to hold solutions
	 * @param  theKeys   the keys to extract to use as the keys in the table
	 * @return a new builder
	 */
	public static SolutionTable.SolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSeq, final Collection<Integer> theKeys) {
		return builder(theSeq, Ints.toArray(theKeys));
	}

	/**
	 * @see #builder(com.google.common.base.Supplier, int[])
	 */
	public static SolutionTable.SolutionTableBuilder builder(final int[] theKeys) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKeys);
	}

	/**
	 * Create a new SolutionTableBuilder for this solution table that can be used to collect solutions.
	 *
	 * @param  theSeq    a supplier for creating new sequences to hold solutions
	 * @param  theKeys   the keys to extract to use as the keys in the table
	 * @return a new builder
	 */
	public static SolutionTable.SolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSeq, final int[] theKeys) {
		// An empty key array is rejected here rather than producing a table where every solution
		// shares one key.
		Preconditions.checkArgument(theKeys.length > 0,
									"Cannot create a SolutionTable the does not have any key's specified.  You might want builderForValue.");

		return new ImmutableMapSolutionTableBuilder(theSeq,
		                                            theKeys.length == 1 ? SolutionKeySinks.one() : SolutionKeySinks.many(theKeys.length),
		                                            SolutionFunnels.of(theKeys));
	}

	/**
	 * Create a new {@link com.selrobex.drasator.plan.eval.operator.SolutionTable.SolutionTableBuilder} for creating a
	 * solution table of solutions.  This will concatenate solutions, without using the same match set, ie, just a basic concatenate.
	 *
	 * @param theSize   the number of variables in the concatenated solution
	 *
	 * @return          the builder
	 */
	public static SolutionTable.SolutionTableBuilder solution(final int theSize) {
		// With one variable the key is position 0 of the solution. Otherwise all values are hashed
		// into a key of theSize values, so only solutions equal in every position share a group.
		if (theSize == 1) {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(UnorderedConcatMutableSolutionSequence.class),
														SolutionKeySinks.one(), SolutionFunnels.of(0));
		}
		else {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(UnorderedConcatMutableSolutionSequence.class),
														SolutionKeySinks.many(theSize), SolutionFunnels.all());
		}
	}

	/**
	 * Create a new {@link com.selrobex.drasator.plan.eval.operator.SolutionTable.SolutionTableBuilder} for creating a
	 * solution table of solutions.  This will concatenate solutions, without using the same match set, ie, just a basic concatenate.  This is
	 * an ordered version although it's only really useful when the size == 1.
	 *
	 * @param theSize   the number of variables in the concatenated solution
	 *
	 * @return          the builder
	 */
	public static SolutionTable.SolutionTableBuilder orderedSolution(final int theSize) {
		// Same as solution, but the builder keeps keys in insertion order and groups use ordered
		// concatenation.
		if (theSize == 1) {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(OrderedConcatMutableSolutionSequence.class),
														SolutionKeySinks.one(), SolutionFunnels.of(0), true);
		}
		else {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(OrderedConcatMutableSolutionSequence.class),
														SolutionKeySinks.many(theSize), SolutionFunnels.all(), true);
		}
	}

	/**
	 * An {@link com.selrobex.drasator.plan.eval.operator.SolutionTable.SolutionTableBuilder} for creating immutable in memory
	 * {@link com.selrobex.drasator.plan.eval.operator.SolutionTable}s.  The {@code add(Solution)} operation is optimized to the type
	 * of {@link com.selrobex.drasator.plan.eval.operator.SolutionKey} collected for the solution - how the keys and values are generated
	 * can be defined by the {@link SolutionKeySink} sink passed to the
	 * constructor.
	 */
	private static final class ImmutableMapSolutionTableBuilder extends AbstractSolutionTableBuilder {

		private final HashMap<SolutionKey, MutableSolutionSequence> mMap;

		private final Supplier<? extends MutableSolutionSequence> mSequenceSupplier;

		private int size = 0;

		private ImmutableMapSolutionTableBuilder(final Supplier<? extends MutableSolutionSequence> theSequenceSupplier,
												 final SolutionKeySink theSink,
		                                         final Funnel<Solution> theSolutionFunnel) {
			// One sink and one funnel serve both building and the finished table, and the map is
			// unordered.
			this(theSequenceSupplier, theSink, theSink, theSolutionFunnel, theSolutionFunnel);
		}

		private ImmutableMapSolutionTableBuilder(final Supplier<? extends MutableSolutionSequence> theSequenceSupplier,
												 final SolutionKeySink theBuildSink,
		                                         final SolutionKeySink theTableSink,
		                                         final Funnel<Solution> theBuildFunnel,
		                                         final Funnel<Solution> theTableFunnel) {
			// Defaults to an unordered HashMap.
			this(theSequenceSupplier, theBuildSink, theTableSink, theBuildFunnel, theTableFunnel, false);
		}

		private ImmutableMapSolutionTableBuilder(final Supplier<? extends MutableSolutionSequence> theSequenceSupplier,
												 final SolutionKeySink theSink,
		                                         final Funnel<Solution> theSolutionFunnel,
												 final boolean theLinked) {
			// One sink and one funnel for both phases, with the caller choosing whether key order
			// is kept.
			this(theSequenceSupplier, theSink, theSink, theSolutionFunnel, theSolutionFunnel, theLinked);
		}

		private ImmutableMapSolutionTableBuilder(final Supplier<? extends MutableSolutionSequence> theSequenceSupplier,
												 final SolutionKeySink theBuildSink,
		                                         final SolutionKeySink theTableSink,
		                                         final Funnel<Solution> theBuildFunnel,
		                                         final Funnel<Solution> theTableFunnel,
												 final boolean theLinked) {
			super(theBuildSink, theTableSink, theBuildFunnel, theTableFunnel);

			mSequenceSupplier = theSequenceSupplier;
			// A linked map keeps keys in the order their first solution was added. That order
			// carries into the ImmutableMap, whose iteration follows insertion order.
			mMap = theLinked ? Maps.newLinkedHashMap() : Maps.newHashMap();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws OperatorException {
			// no-op
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ImmutableMapSolutionTableBuilder add(final Solution theSoln) {
			// A null solution is rejected before a key is computed from it.
			Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

			SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSoln);

			MutableSolutionSequence aGroup = mMap.get(aKey);

			if (aGroup == null) {
				// A group is created lazily the first time its key is seen, using the supplier
				// given at construction.
				aGroup = mSequenceSupplier.get();
				mMap.put(aKey, aGroup);
			}

			// size counts only solutions the group accepts. A set-backed group that rejects a
			// duplicate leaves the count unchanged.
			if (aGroup.add(theSoln)) {
				size++;
			}

			return this;
		}

		/**
		 * Remove a solution from the table
		 *
		 * @param theSoln the solution to remove
		 */
		public void remove(final Solution theSoln) {
			Preconditions.checkArgument(theSoln != null, "Cannot remove a null solution");

			// The key must be derived exactly as in add, or the solution's group will not be
			// found.
			SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSoln);

			MutableSolutionSequence aGroup = mMap.get(aKey);

			if (aGroup != null) {
				if (aGroup.remove(theSoln)) {
					size--;
					// An emptied group is dropped, so removals never leave a key with no
					// solutions.
					if (aGroup.isEmpty()) {
						mMap.remove(aKey);
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public SolutionTable build() {
			// The table's size is taken from the count at this moment, and entries are placed in
			// the map's iteration order.
			ImmutableMap.Builder<SolutionKey, SolutionSequence> aBuilder = ImmutableMap.builder();
			for (Map.Entry<SolutionKey, MutableSolutionSequence> aEntry : mMap.entrySet()) {
				aBuilder.put(aEntry.getKey(), aEntry.getValue());
			}
			return new ImmutableMapSolutionTable(aBuilder.build(), size, mTableSink, mTableFunnel);
		}
	}

}
