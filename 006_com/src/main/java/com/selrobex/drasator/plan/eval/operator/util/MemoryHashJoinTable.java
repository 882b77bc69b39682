package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Suppliers2;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;

import java.util.Map;

/**
 * <p>A simple in memory {@link com.selrobex.drasator.plan.eval.operator.SolutionTable} implementation used during hash
 * join operations.
 * </p>
 *
 */
public final class MemoryHashJoinTable implements SolutionTable.SolutionTableBuilder {

	private final Map<SolutionKey, MutableSolutionSequence> mMap;
	private final SolutionKeySink mBuildSink;
	private final Funnel<Solution> mBuildFunnel;
	private int mSize = 0;
	private final SolutionKeySink mTableSink;
	private final Funnel<Solution> mTableFunnel;

	/**
	 * Create a new MemoryHashJoinTable
	 *
	 * @param theKeys   the keys to use in the table
	 */
	public MemoryHashJoinTable(final int[] theKeys) {
		// The sink is sized to the number of keys, e.g. keys {1, 4, 7} give a three-value sink.
		SolutionKeySink aTableSink = SolutionKeySinks.of(theKeys.length);
		Funnel<Solution> aTableFunnel = SolutionFunnels.of(theKeys);

		mBuildSink = aTableSink;
		// Building and the table both use the funnel over the key positions.
		mBuildFunnel = aTableFunnel;

		mTableSink = aTableSink;
		mTableFunnel = aTableFunnel;

		mMap = Maps.newHashMap();
	}

	/**
	 * Create a new MemoryHashJoinTable
	 *
	 * @param theBuilderSink   the sink to compute the key from built values
	 * @param theBuilderFunnel the funnel used to create the key
	 * @param theTableSink     the sink to compute the key for the table given a key
	 * @param theTableFunnel   the funnel used to materialize values into keys
	 */
	public MemoryHashJoinTable(final SolutionKeySink theBuilderSink,
							   final Funnel<Solution> theBuilderFunnel,
							   final SolutionKeySink theTableSink,
							   final Funnel<Solution> theTableFunnel) {
		mBuildSink = theBuilderSink;
		mBuildFunnel = theBuilderFunnel;

		mTableSink = theTableSink;
		mTableFunnel = theTableFunnel;

		mMap = Maps.newHashMap();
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
	public SolutionTable.SolutionTableBuilder add(final Solution theSoln) {
		Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

		SolutionKey aKey = SolutionKeySinks.keyFor(mBuildSink, mBuildFunnel, theSoln);

		MutableSolutionSequence aGroup = mMap.get(aKey);

		if (aGroup == null) {
			// Groups are linked sequences, created lazily the first time a key appears.
			aGroup = new MutableLinkedSolutionSequence();
			mMap.put(aKey, aGroup);
		}

		// mSize grows only when the group accepts the solution.
		if (aGroup.add(theSoln)) {
			mSize++;
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SolutionTable build() {
		// The map is handed over as it is, not copied. The supplier lets the resulting table
		// create new groups of the same kind.
		return new MutableMapSolutionTable(mMap,
		                                   mTableSink, mTableFunnel,
		                                   Suppliers2.ofClass(MutableLinkedSolutionSequence.class));
	}

	/**
	 * A factory to create new hash join tables
	 *
	 * @param theKeys   the keys to use when creating the table
	 *
	 * @return  the factory
	 */
	public static SolutionTable.SolutionTableBuilderFactory factory(final int[] theKeys) {
		return new SolutionTable.SolutionTableBuilderFactory() {
			@Override
			public SolutionTable.SolutionTableBuilder get() {
				// Every call creates a fresh, empty table over the same key array.
				return new MemoryHashJoinTable(theKeys);
			}
		};
	}

}
