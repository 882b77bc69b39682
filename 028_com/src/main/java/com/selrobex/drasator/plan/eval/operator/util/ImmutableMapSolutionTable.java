/*
 * Builds an in-memory solution table by grouping solutions under a key into mutable sequences,
 * then freezing the key-to-sequence map into an ImmutableMap. Each factory picks a key sink, a
 * funnel and a supplier for the group sequences. The builder calls the supplier once for each new
 * key and counts only the solutions a group accepts. build puts the same sequence objects it
 * filled into the immutable map, together with the count and the table's own sink and funnel.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Suppliers2;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A simple solution table that uses a map of immutable sequences to store the data</p>
 *
 */
@Deprecated
public final class ImmutableMapSolutionTable extends AbstractMapSolutionTable<SolutionSequence> {

	/**
	 * Number of solutions the builder's groups accepted; it is taken as given, not recounted from
	 * the sequences.
	 */
	private final int mSize;

	public ImmutableMapSolutionTable(ImmutableMap<SolutionKey, SolutionSequence> theMap, int theSize, SolutionKeySink theKeySink, SolutionFunnel theSolutionFunnel) {
		super(theMap, theKeySink, theSolutionFunnel);
		mSize = theSize;
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public long size() {
		return mSize;
	}

	public static SolutionTableBuilder builderForValue(final SolutionKeySink theTableSink, final SolutionFunnel theTableFunnel) {
		// Uses HashSetMutableSolutionSequence as the group type.
		return builderForValue(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theTableSink, theTableFunnel);
	}

	public static SolutionTableBuilder builderForValue(final Supplier<? extends MutableSolutionSequence> theSeq, final SolutionKeySink theTableSink, final SolutionFunnel theTableFunnel) {
		// Solutions are grouped at add time through a one-key sink and the value funnel, while the
		// caller's sink and funnel are the ones passed to the built table.
		return new ImmutableMapSolutionTableBuilder(theSeq, SolutionKeySinks.one(), theTableSink, SolutionFunnels.value(), theTableFunnel);
	}

	public static SolutionTableBuilder builder(final Collection<Integer> theKeys) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKeys);
	}

	public static SolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSeq, final Collection<Integer> theKeys) {
		return builder(theSeq, Ints.toArray(theKeys));
	}

	public static SolutionTableBuilder builder(final int[] theKeys) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKeys);
	}

	public static SolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSeq, final int[] theKeys) {
		// At least one key attribute is required; a single key uses the one-key sink, and more
		// keys use a sink sized to the key count.
		Preconditions.checkArgument(theKeys.length > 0, "Cannot create a SolutionTable the does not have any key's specified.  You might want builderForValue.");
		return new ImmutableMapSolutionTableBuilder(theSeq, theKeys.length == 1 ? SolutionKeySinks.one() : SolutionKeySinks.many(theKeys.length), SolutionFunnels.of(theKeys));
	}

	public static SolutionTableBuilder orderedSolution(final int theSize) {
		// Groups are OrderedConcatMutableSolutionSequence instances in a linked map; a size of 1
		// keys on attribute 0, and larger sizes funnel all attributes.
		if (theSize == 1) {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(OrderedConcatMutableSolutionSequence.class), SolutionKeySinks.one(), SolutionFunnels.of(0), true);
		}
		else {
			return new ImmutableMapSolutionTableBuilder(Suppliers2.ofClass(OrderedConcatMutableSolutionSequence.class), SolutionKeySinks.many(theSize), SolutionFunnels.all(), true);
		}
	}

	/**
	 * <p>A basic solution table builder for on an immutable map</p>
	 *
	 */
	private static final class ImmutableMapSolutionTableBuilder extends AbstractSolutionTableBuilder {

		/**
		 * Holds a HashMap, or a LinkedHashMap for the linked variant, so that variant keeps keys
		 * in first-add order.
		 */
		private final HashMap<SolutionKey, MutableSolutionSequence> mMap;

		private final Supplier<? extends MutableSolutionSequence> mSequenceSupplier;

		/**
		 * Counts only the solutions whose group add returned true, so rejected solutions are not
		 * counted.
		 */
		private int size = 0;

		private ImmutableMapSolutionTableBuilder(Supplier<? extends MutableSolutionSequence> theSequenceSupplier, SolutionKeySink theSink, SolutionFunnel theSolutionFunnel) {
			this(theSequenceSupplier, theSink, theSink, theSolutionFunnel, theSolutionFunnel);
		}

		private ImmutableMapSolutionTableBuilder(Supplier<? extends MutableSolutionSequence> theSequenceSupplier, SolutionKeySink theBuildSink, SolutionKeySink theTableSink, SolutionFunnel theBuildFunnel, SolutionFunnel theTableFunnel) {
			this(theSequenceSupplier, theBuildSink, theTableSink, theBuildFunnel, theTableFunnel, false);
		}

		private ImmutableMapSolutionTableBuilder(Supplier<? extends MutableSolutionSequence> theSequenceSupplier, SolutionKeySink theSink, SolutionFunnel theSolutionFunnel, boolean theLinked) {
			this(theSequenceSupplier, theSink, theSink, theSolutionFunnel, theSolutionFunnel, theLinked);
		}

		private ImmutableMapSolutionTableBuilder(Supplier<? extends MutableSolutionSequence> theSequenceSupplier, SolutionKeySink theBuildSink, SolutionKeySink theTableSink, SolutionFunnel theBuildFunnel, SolutionFunnel theTableFunnel, boolean theLinked) {
			super(theBuildSink, theTableSink, theBuildFunnel, theTableFunnel);
			mSequenceSupplier = theSequenceSupplier;
			mMap = theLinked ? Maps.<SolutionKey, MutableSolutionSequence>newLinkedHashMap() : Maps.<SolutionKey, MutableSolutionSequence>newHashMap();
		}

		@Override
		public void close() throws OperatorException {
			// Yep.  Really not much to do here.
		}

		@Override
		public boolean add(Solution theSoln) {
			Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

			SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSoln);

			MutableSolutionSequence aGroup = mMap.get(aKey);

			if (aGroup == null) {
				// The supplier gives a new empty group for each key seen for the first time.
				aGroup = mSequenceSupplier.get();

				mMap.put(aKey, aGroup);
			}

			if (aGroup.add(theSoln)) {
				size++;
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public SolutionTable build() {
			// ImmutableMap.Builder keeps insertion order, so a linked builder's key order carries
			// into the table; the values are the same sequence objects, not copies.
			ImmutableMap.Builder<SolutionKey, SolutionSequence> aBuilder = ImmutableMap.builder();

			for (Map.Entry<SolutionKey, MutableSolutionSequence> aEntry : mMap.entrySet()) {
				aBuilder.put(aEntry.getKey(), aEntry.getValue());
			}

			return new ImmutableMapSolutionTable(aBuilder.build(), size, mTableSink, mTableFunnel);
		}
	}
}
