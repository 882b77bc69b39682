/*
 * Service query that evaluates its body once per batch of incoming join solutions. With no join
 * argument the body is evaluated once as it is. With one, the argument's solutions are read in
 * groups of BATCH_SIZE, and each group becomes a VALUES node scoped around the original body.
 * evaluateBatch is called while body() returns that scoped node, and the results of all batches
 * are chained into one iterator.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.BatchingIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Set;

public abstract class BatchingJoinArgServiceQuery extends PlanNodeBodyServiceQuery {

	public static final int BATCH_SIZE = 100;

	/**
	 * Value returned by body(). It is set to the batch-scoped node before each evaluateBatch call,
	 * and back to the original body when no argument is given or the batches run out. Because it
	 * lives on the query object, every iterator this query creates shares it.
	 */
	private PlanNode mCurrBatchBody;

	public BatchingJoinArgServiceQuery(IRI theServiceIri, PlanNode body) {
		super(theServiceIri, body);
		mCurrBatchBody = body;
	}

	/**
	 * Called with body() already set to the current batch's scoped body, or to the plain body when
	 * there is no argument.
	 */
	protected abstract SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo);

	@Override
	public final SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
		if (theArg == null) {
			mCurrBatchBody = super.body();
			return evaluateBatch(theContext, theVarInfo);
		} else {
			return new BatchingJoinArgIterator(theContext, theArg, theVarInfo);
		}
	}

	@Override
	public PlanNode body() {
		return mCurrBatchBody;
	}

	@Override
	public boolean supportsJoinArgument() {
		return true;
	}

	/**
	 * Builds a VALUES node over theVars with one row per solution, mapping each id back to its
	 * value through the dictionary; the rows are drawn from the single-pass batch iterator when
	 * the supplier is invoked.
	 */
	private static ValuesPlanNode solutionsToValues(Iterator<Solution> theSolns, Set<Integer> theVars, MappingDictionary theDict) {
		return PlanNodes.values()
				.setBindings(theVars, () -> Streams.stream(theSolns)
						.map(soln -> {
							PlanNodes.BindingsBuilder tuple = PlanNodes.bindingsBuilder();
							theVars.forEach(var -> tuple.add(var, theDict.getValue(soln.get(var))));
							return tuple.build();
						}).iterator())
				.build();
	}

	private final class BatchingJoinArgIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

		private final ExecutionContext mContext;
		private final Operator mArg;
		private final PlanVarInfo mVarInfo;

		private SolutionIterator<Solution> mSolnIterator = SolutionIterator.empty();
		/**
		 * Yields each group of argument solutions as its own iterator.
		 */
		private final Iterator<Iterator<Solution>> mArgBatchIterator;

		public BatchingJoinArgIterator(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) {
			mContext = theContext;
			mArg = theArg;
			mVarInfo = theVarInfo;

			mArgBatchIterator = BatchingIterator.sized(theArg, BATCH_SIZE);
		}

		/**
		 * Returns null once the argument is exhausted, after restoring the original body.
		 */
		private SolutionIterator<Solution> nextIterator() {
			if (!mArgBatchIterator.hasNext()) {
				mCurrBatchBody = BatchingJoinArgServiceQuery.super.body();
				return null;
			}

			final Iterator<Solution> solnBatch = mArgBatchIterator.next();
			ValuesPlanNode values = solutionsToValues(solnBatch, mArg.getVars(), mContext.getMappings());

			mCurrBatchBody = PlanNodes.scopeOf(values, BatchingJoinArgServiceQuery.super.body());
			return evaluateBatch(mContext, mVarInfo);
		}

		@Override
		protected Solution computeNext() {
			// Loops so that batches with no results are skipped. The initial empty iterator makes
			// the first call fetch the first batch, and each exhausted iterator is closed before
			// it is replaced.
			while (!mSolnIterator.hasNext()) {
				mSolnIterator.close();
				mSolnIterator = nextIterator();
				if (mSolnIterator == null) {
					return endOfData();
				}
			}

			return mSolnIterator.next();
		}

		@Override
		public void close() throws RuntimeException {
			// mSolnIterator is null after all batches have been consumed.
			if (mSolnIterator != null) {
				mSolnIterator.close();
			}
		}

		@Override
		public SortType getSortType() {
			return SortType.UNSORTED;
		}
	}
}
