/*
 * Evaluates a SERVICE query as a join against the solutions of an argument operator, streaming the
 * results through computeNext. For an inner join the argument goes straight to the service query,
 * whose results are returned as they come. For an outer join the argument is drained in batches of
 * up to 100 copied solutions, and each batch is sent to the service. The results that pass the
 * optional join condition are emitted first, followed by the batch solutions that have no
 * compatible result. The chosen iterator is created on the first computeNext and kept in mIter.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ServiceJoinOp extends ServiceOperatorImpl implements ServiceJoinOperator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceJoinOp.class);

	private final Operator mArg;
	/**
	 * Variables the argument is assured to bind; passed unchanged to every service evaluation.
	 */
	private final Set<Integer> mArgAssurredVars;
	private final Expression mJoinCondition;
	private final boolean mIsOuter;
	/**
	 * Supplies the builder for the per-batch lookup table of outer joins; the short constructor
	 * passes an empty-table factory because inner joins never use it.
	 */
	private final SolutionTable.SolutionTableBuilderFactory<?> mTableFactory;

	ServiceJoinOp(final ExecutionContext theContext,
			final Operator theArg,
			final Set<Integer> theArgAssurredVars,
			final Expression theCondition,
			final boolean theIsOuter,
			final SortType theSortType,
			final PlanVarInfo theVarInfo,
			final ServiceQuery theQuery,
			SolutionTable.SolutionTableBuilderFactory<?> theTableFactory,
			final boolean isSilent) {

		super(theContext, theSortType, theVarInfo, theQuery, isSilent);

		Preconditions.checkNotNull(theArg);
		// The service query must accept argument solutions, and a join condition is allowed only
		// for an outer join, so the inner path never filters.
		Preconditions.checkArgument(getServiceQuery().supportsJoinArgument());
		Preconditions.checkArgument(theCondition == null || theIsOuter);

		mArg = theArg;
		mArgAssurredVars = theArgAssurredVars;
		mJoinCondition = theCondition;
		mIsOuter = theIsOuter;
		mTableFactory = theTableFactory;
	}

	ServiceJoinOp(final ExecutionContext theContext,
			final Operator theArg,
			final Set<Integer> theArgAssurredVars,
			final SortType theSortType,
			final PlanVarInfo theVarInfo,
			final ServiceQuery theQuery,
			final boolean isSilent) {
		// Inner-join form: no condition, not outer, and an empty table builder factory.
		this(theContext, theArg, theArgAssurredVars, null, false, theSortType, theVarInfo, theQuery, SolutionTables.emptyTableBuilderFactory(), isSilent);
	}

	@Override
	public Operator getArg() {
		return mArg;
	}

	@Override
	public void closeNonRecursively() {
		super.close();
	}

	@Override
	public UnaryOperator copyForArgument(final Operator theArg) {
		// The copy keeps this operator's sort type, so the new argument must sort the same way;
		// this is checked only when assertions are enabled.
		assert mArg.getSortType().equals(theArg.getSortType());
		return new ServiceJoinOp(mExecutionContext, theArg, mArgAssurredVars, mJoinCondition, mIsOuter, mSortType, mVarInfo, mQuery, mTableFactory, mIsSilent);
	}

	@Override
	public void close() throws OperatorException {
		// Closes both the service resources and the argument.
		AutoCloser.close(() -> super.close(),
		                 mArg
		);
	}

	@Override
    protected Solution computeNext() throws OperatorException {
        // The join kind is chosen once, on the first call; later calls stream from the same
        // iterator.
        if (mIter == null) {
            mIter = (mIsOuter ? evaluateOuter(mArg) : evaluateInner(mArg));
        }
        // Checked before every result, so a cancelled execution stops between solutions.
        checkCanceled();
        if (mIter.hasNext()) {
            return mIter.next();
        }
        else {
            return endOfData();
        }
    }

    /**
     * To evaluate an outer join, we evaluate the SERVICE once for each batch of up to 100 solutions from the left-hand side.
     * We then left-join each batch with those SERVICE results.
     */
	private SolutionIterator<?> evaluateOuter(final Operator op) {
		return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {
			// static
			private final Operator left = op;

			// dynamic
			private CloseableIterator<Solution> mCurrent = CloseableIterator.empty();
			private Operator mBatchOp = null;

			// reused
			private final Solution[] mBatch = new Solution[100];
			private final SolutionTable.SolutionTableBuilder mTableBuilder = mTableFactory.get();

			@Override
			protected Solution computeNext() {
				while (true) {
					if (mCurrent.hasNext()) {
						final Solution next = mCurrent.next();
						LOGGER.trace("next: {}", next);
						return next;
					}

					// Both iterators of the finished batch read from mBatch, so they are closed
					// before it is refilled.
					AutoCloser.close(mCurrent, mBatchOp);
					final int fetched = fetchBatchSolutions(left);
					final Operator batch = createBatchOperator(fetched);
					// An empty batch means the argument is exhausted, so iteration ends.
					if (!batch.hasNext()) {
						batch.close();
						return endOfData();
					}

					mTableBuilder.reset();
					// A second iterator over the same batch feeds the service, while batch becomes
					// the left side of the join. A batch of 3 solutions is therefore read once by
					// the service and once by the outer pass.
					mBatchOp = createBatchOperator(fetched);
					mCurrent = createOuterJoin(batch, evaluateInner(mBatchOp), mJoinCondition, mTableBuilder);
				}
			}

			private Operator createBatchOperator(final int size) {
				return new IteratorOp(mExecutionContext, CloseableIterator.toCloseable(ArrayUtil.iterator(mBatch, 0, size)), mArg.getVars());
			}

			private int fetchBatchSolutions(final Operator op) {
				int fetched = 0;
				// Stops at 100 solutions or when the argument runs out; the stored entries are
				// copies, not the argument's own objects.
				while (fetched < mBatch.length && op.hasNext()) {
					final Solution next = op.next();
					LOGGER.trace("fetched from argument: {}", next);
					mBatch[fetched++] = next.copy();
				}
				LOGGER.trace("Fetched {} argument solutions for a service join", fetched);
				return fetched;
			}

			@Override
			public void close() {
				// Closes the argument together with the current batch's iterators and the table
				// builder.
				AutoCloser.close(left,
				                 mCurrent,
				                 mBatchOp,
				                 mTableBuilder
				);
			}
		});
	}

	/**
	 * Performs a left-join of each solution in left against the inner right-hand side.
	 */
	private CloseableIterator<Solution> createOuterJoin(final Operator left, final SolutionIterator<?> right, final Expression condition, final SolutionTable.SolutionTableBuilder builder) {
		// computes all solutions in the inner join (rhs) of the left-join satisfying the join condition
		final CloseableIterator<Solution> inner = new CloseableIterator.AbstractCloseableIterator<Solution>() {
			// Reused for every condition check; it is set to the candidate solution and the
			// context's mappings before each evaluation.
			private ValueSolution valueSolution = new ValueSolution(null, null);
			@Override
			protected Solution computeNext() {
				Solution next;
				while (true) {
					checkCanceled();
					if (!right.hasNext()) {
						return endOfData();
					}
					next = right.next();
					if ((condition == null) || isSatisfied(next, condition)) {
						break;
					}
				}

				// the lookup table keeps a copy, the solution itself is returned
				builder.add(next.copy());
				return next;
			}

			private boolean isSatisfied(final Solution next, final Expression condition) {
				valueSolution.set(next, mExecutionContext.getMappings());
				try {
					// Only an effective boolean value of true keeps the result.
					return EvalUtil.ebv(condition.evaluate(valueSolution)).isTrue();
				}
				catch (final Exception e) {
					// a join condition should not throw an exception
					assert(false);
					// With assertions enabled the assert raises an AssertionError; otherwise a
					// condition that throws simply drops the result.
					return false;
				}
			}

			@Override
			public void close() {
				right.close();
			}
		};

		// reduces each solution in left against the inner solutions, returning incompatible solutions (the outer side)
		final CloseableIterator<Solution> outer = new CloseableIterator.AbstractCloseableIterator<Solution>() {
			SolutionTable joined = null;
			@Override
			public void close() {
				AutoCloser.close(joined, left);
			}

			@Override
			protected Solution computeNext() {
				if (joined == null) {
					// Built on the first outer call, which concat reaches only after inner is
					// exhausted, so the table holds every kept result of this batch.
					joined = builder.buildFlyweight();
					LOGGER.trace("{} SERVICE results satisfy the inner join condition", joined.size());
				}
				while (true) {
					checkCanceled();
					if (!left.hasNext()) {
						return endOfData();
					}
					Solution next = left.next();
					// Left solutions with no compatible kept result form the unmatched outer side.
					// For a batch a, b, c with kept results r1 compatible with a and r2 compatible
					// with b, the join yields r1, r2, then c.
					if (CloseableIterator.isEmpty(joined.compatibleWith(next))) {
						return next;
					}
				}
			}
		};
		// The order matters: inner must run to the end before outer reads the table.
		return CloseableIterator.concat(inner, outer);
	}

	private SolutionIterator<?> evaluateInner(final Operator arg) {
		// A SingletonOp argument is passed as null instead of as an argument; any other argument
		// goes through ServiceJoinOperator.nonClosingDelegate. The silent flag chooses
		// evaluateSilent over evaluate.
		return mIsSilent
		       ? mQuery.evaluateSilent(mExecutionContext, (arg instanceof SingletonOp ? null : ServiceJoinOperator.nonClosingDelegate(arg)), mVarInfo, mArgAssurredVars)
		       : mQuery.evaluate(mExecutionContext, (arg instanceof SingletonOp ? null : ServiceJoinOperator.nonClosingDelegate(arg)), mVarInfo, mArgAssurredVars);
	}

	@Override
	public Set<Integer> getVars() {
		// A union view of the service's variables and the argument's variables.
		return Sets.union(super.getVars(), getArg().getVars());
	}

	@Override
	protected void performReset() throws OperatorException {
		// Resets this operator's own state, then its argument, so a rerun reads the argument
		// again.
		super.performReset();

		mArg.reset();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		// The cast selects the visitor overload for ServiceJoinOperator.
		theVisitor.visit((ServiceJoinOperator) this);
	}
}
