/*
 * Joins a left operator to a right plan node in one of two ways: it looks up matches for each left
 * solution in a VariableReplacementSolutionTable over the right node, or it evaluates the right
 * node once into a hash table. buildHashTable chooses between them. It asks the cost model, using
 * the first left solution, how many left solutions the per-solution lookup can afford, and
 * prefetches up to one more than that into a sorted sequence. It switches to a hash table only
 * when that limit is passed and the table can be built without spilling. Every left read then goes
 * through mLeftIterator, which replays the prefetched solutions ahead of the rest of the left
 * operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.SpillingDisabledException;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindJoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.util.ExternallySortedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdaptiveBindJoin extends HashJoinOp implements BindJoinOperator {

	private static final Logger BIND_LOGGER = LoggerFactory.getLogger(AdaptiveBindJoin.class);

	/**
	 * Limit above which prefetched solutions go to the shared mPrefetchFactory builder. At or
	 * below it, they go to a copying linked sequence.
	 */
	private static final long MM_USE_THRESHOLD = 1000L;

	/**
	 * The maximum number of left solutions to consider prefetching before building the hashtable
	 */
	private long mMaxLeftSolutions = -1;

	/**
	 * The {@link SolutionSequence.BuilderFactory} that will be used to create a {@link SolutionSequence.Builder} to store
	 * the {@link #mPrefetchedSeq prefetched} solutions from the left operator. This is used in
	 * {@link #buildHashTable(Operator, OperationTracker)} for estimating the cardinality of the
	 * left operator and is shared and propagated for copies of this operator.
	 */
	private final SolutionSequence.BuilderFactory<?> mPrefetchFactory;

	/**
	 * The sequence of prefetched solutions from {@link #mLeft} that is used in
	 * {@link #buildHashTable(Operator, OperationTracker)} for materializing the
	 * {@link #mRightNode} to a hashtable without fully evaluating the {@link #mLeft} operator.
	 */
	private SolutionSequence.SortedSolutionSequence mPrefetchedSeq = SolutionSequences.empty();

	/**
	 * The {@link SkippingIterator<Solution> iterator} over the {@link #mPrefetchedSeq}. This object is closed in
	 * {@link #closeInternal(AutoCloseable)}
	 */
	private SkippingIterator<Solution> mPrefetchedIterator;

	/**
	 * The iterator to use during the bindjoin. Depending on the size of {@link #mPrefetchedSeq} and
	 * {@link #mLeft}, this iterator is either over the entries of the prefetched sequence or over the
	 * full left hand side.
	 */
	private SkippingIterator<Solution> mLeftIterator;

	AdaptiveBindJoin(final ExecutionContext theExecutionContext,
	                 final Operator theLeftOp,
	                 final PlanNode theLeftNode,
	                 final PlanNode theRightNode,
	                 final boolean theOuter,
	                 final Expression theCondition,
	                 final int[] theJoinKeys,
	                 final SolutionSequence.BuilderFactory<?> thePrefetchFactory,
	                 final SolutionTable.SolutionTableBuilderFactory<?> theTableFactory) {
		// The right operator given to HashJoinOp yields no solutions and only carries the right
		// node's variables, unsorted. Right matches come from the table that buildHashTable
		// installs. The flag is true only when a left node is given and its irreducible cost is
		// positive. theJoinKeys must be non-empty, since its first entry is taken as the main join
		// key.
		super(theExecutionContext,
		      theLeftOp,
		      new IteratorOp(theExecutionContext,
		                     Collections.emptyList(),
		                     theRightNode.getAllVars(),
		                     SortType.UNSORTED,
		                     false),
		      theLeftNode != null && Costs.getIrreducibleCost(theLeftNode) > 0,
		      theLeftNode,
		      theRightNode,
		      theOuter,
		      theCondition,
		      theJoinKeys[0],
		      theJoinKeys,
		      theTableFactory);

		mPrefetchFactory = thePrefetchFactory;

		// Until buildHashTable runs, left reads go straight to the left operator.
		mLeftIterator = theLeftOp;
		mPrefetchedIterator = SkippingIterators.emptyIterator();
	}

	@Override
	public PlanNode getRightNode() {
		return mRightNode;
	}

	@Override
	protected void buildHashTable(Operator ignored, OperationTracker theExternalTracker) throws OperatorException {
		if (!mLeft.hasNext()) {
			// Left is empty
			mHashtable = SolutionTables.empty();
			return;
		}

		// The lookup table over mRightNode is built before any decision. It becomes the final
		// mHashtable unless the upgrade to a materialized hash table succeeds.
		VariableReplacementSolutionTable table = new VariableReplacementSolutionTable(mRightNode, mExecutionContext, mHashIndexes);

		Solution firstLeft = mLeft.peek();

		Costs costs = Costs.newCosts(mExecutionContext).build();

		// The first left solution is only peeked, so it is still read by the join later. The
		// callback receives the plan for that lookup and turns its cost, together with the cost of
		// the whole right node, into the left-cardinality limit.
		table.lookup(firstLeft, (plan, reuse) -> {
			mMaxLeftSolutions = costs.getMaxLhsCardinalityForBindJoin(costs.costOf(mRightNode),
			                                                          plan.getNode(),
			                                                          reuse);
		});

		if (mMaxLeftSolutions == Long.MAX_VALUE) {
			// Not safe to even consider prefetching
			mHashtable = table;
			if (BIND_LOGGER.isDebugEnabled()) {
				BIND_LOGGER.debug("Failed to estimate the max number of solutions to prefetch" +
				                  " for the following bind join:\n{}", new ExplainRenderer().render(PlanNodes.join()
				                                                                                            .bind()
				                                                                                            .joinKey(mJoinKey)
				                                                                                            .left(mLeftNode)
				                                                                                            .right(mRightNode)
				                                                                                            .build(),
				                                                                                    mExecutionContext.getPlan()
				                                                                                                     .getVarInfo()));
			}
			return;
		}

		BIND_LOGGER.debug("Max number of left solutions before upgrade to a hash join: {}", mMaxLeftSolutions);

		// Closing the builder at the end of this block does not end mPrefetchedSeq, which lives
		// until closeInternal.
		try (SolutionSequence.SortedBuilder prefetchBuilder = createBuilder(mMaxLeftSolutions, theExternalTracker)) {
			// Returns one more than the limit when the left side is larger. For example, a limit
			// of 3 with 10 left solutions prefetches 4 and triggers the upgrade, while only 3 left
			// solutions stay below it.
			int prefetched = prefetchLHS(prefetchBuilder, mMaxLeftSolutions);
			mPrefetchedSeq = prefetchBuilder.build();

			if (mPrefetchedSeq.isEmpty()) {
				mLeftIterator = mLeft;
			} else {
				// The prefetched iterator is kept in its own field so closeInternal can close it.
				// Concatenating it with the unread rest of mLeft keeps every left solution exactly
				// once and in order.
				mLeftIterator = SkippingIterators.concat(mPrefetchedIterator = mPrefetchedSeq.iterator(), mLeft);
			}

			if (prefetched > mMaxLeftSolutions) {
				if (BIND_LOGGER.isDebugEnabled()) {
					BIND_LOGGER.debug("Materializing the following operator to a hashtable:\n{}",
					                  new ExplainRenderer().render(mRightNode,
					                                               mExecutionContext.getPlan().getVarInfo()));
				}

				// The right node is planned and translated on its own copy of the execution
				// context, with the active graph's dataset and the current variable info. The
				// resulting operator is closed once the table is filled.
				try (Operator rightOp = mExecutionContext.copyFor(Plan.create(mRightNode,
				                                                              mExecutionContext.getCachedActiveGraph()
				                                                                               .getQueryDataset(),
				                                                              mExecutionContext.getPlan().getVarInfo()))
				                                         .translate()) {
					materializeHashTable(rightOp, theExternalTracker);
					// The lookup table is closed only on this path, where materializeHashTable has
					// succeeded. On every other path it becomes mHashtable.
					AutoCloser.close(table);
					BIND_LOGGER.debug("{} solutions materialized", mHashtable.size());
					return;
				}
				catch (OutOfMemoryException | SpillingDisabledException e) {
					BIND_LOGGER.debug("Ran out of memory while upgrading to a hash join, continue with the bind join algorithm",
					                  e);
				}
			}
			else {
				BIND_LOGGER.debug("{} solutions prefetched, less than the threshold of {}, no materialization necessary",
				                  prefetched, mMaxLeftSolutions);
			}

			mHashtable = table;
		}
	}

	@Override
	void materializeHashTable(final Operator rightOp, OperationTracker theExternalTracker) {
		// When no tracker is given, a memory tracker registered for this operator is used, wrapped
		// by addCanceller.
		if (theExternalTracker == null) {
			theExternalTracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
		}

		// Any attempt to spill aborts materialization with SpillingDisabledException.
		// buildHashTable catches that and keeps the lookup table, so a hash table is only used if
		// it fits in memory.
		OperationTracker noSpillingTracker = new OperationTracker.Delegate(theExternalTracker) {
			@Override
			public void onStart(OperationType theOperationType) {
				if (theOperationType == OperationType.SPILLING) {
					throw new SpillingDisabledException("Spilling is disabled for adaptive bind joins");
				}
				super.onStart(theOperationType);
			}
		};

		super.materializeHashTable(rightOp, noSpillingTracker);
	}

	/**
	 * Creates a {@link SolutionSequence.SortedBuilder} for storing pre-fetched solutions
	 *
	 * @param max the maximum number of solutions to store
	 * @return a builder sorted on the sort key of the left operator
	 */
	private SolutionSequence.SortedBuilder createBuilder(final long max, OperationTracker theTracker) {
		// Limits above MM_USE_THRESHOLD use the configured mPrefetchFactory; smaller ones use a
		// linked sequence that copies each added solution.
		SolutionSequence.Builder prefetchBuilder = max > MM_USE_THRESHOLD
		                                           ? mPrefetchFactory.get(theTracker)
		                                           : SolutionSequences.copyingFactory(LinkedSolutionSequence.factory()).get(theTracker);

		// Sorting on the left operator's single sort key keeps the prefetched solutions in the
		// left's order. This way, skipTo over the concatenated iterator still sees sorted input.
		return ExternallySortedSolutionSequence.builder(prefetchBuilder, mLeft.getSortType().getSingleSortKey());
	}

	@Override
	protected boolean hasLeft() {
		return mLeftIterator.hasNext();
	}

	@Override
	protected Solution nextLeft() {
		return mLeftIterator.next();
	}

	@Override
	protected Solution skipLeft(final Solution theNext, final Solution theSkipTarget) {
		return mLeftIterator.skipTo(theNext, theSkipTarget);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();

		// After a reset, left reads go straight to mLeft instead of the prefetched sequence.
		mLeftIterator = mLeft;
	}

	private int prefetchLHS(final SolutionSequence.Builder theBuilder, final long max) {
		int i = 0;
		// The check i <= max lets one solution beyond the limit be read. That extra solution is
		// what tells buildHashTable the limit was exceeded.
		while (i <= max && mLeft.hasNext()) {
			theBuilder.add(mLeft.next());
			i++;
		}

		return i;
	}

	@Override
	public AdaptiveBindJoin copyForLeftArgument(Operator theLeft) {
		// The copy reuses this operator's nodes, join settings and factories, and takes the new
		// left operator.
		AdaptiveBindJoin bj = new AdaptiveBindJoin(mExecutionContext,
		                                           theLeft,
		                                           mLeftNode,
		                                           mRightNode,
		                                           mIsOuter,
		                                           mCondition,
		                                           getJoinKeys(),
		                                           mPrefetchFactory,
		                                           mTableBuilderFactory);

		// Ownership of the table passes to the copy, which closes it. Nulling it here keeps
		// closeNonRecursively from closing the table the copy still uses.
		bj.mHashtable = mHashtable;

		// Null-out the hashtable here since we are giving it to the new, cloned op. It will be closed in the end
		// by the new, cloned op.
		mHashtable = null;

		closeNonRecursively();

		return bj;
	}

	@Override
	public AdaptiveBindJoin copyForArguments(Operator theLeft, PlanNode theRight) {
		// Unlike copyForLeftArgument, the table is not handed over because the right node changes.
		// The copy builds its own table in buildHashTable.
		AdaptiveBindJoin bj = new AdaptiveBindJoin(mExecutionContext,
		                                 theLeft,
		                                 mLeftNode,
		                                 theRight,
		                                 mIsOuter,
		                                 mCondition,
		                                 getJoinKeys(),
		                                 mPrefetchFactory,
		                                 mTableBuilderFactory);
		closeNonRecursively();
		return bj;
	}

	@Override
	void closeInternal(AutoCloseable theCallback) {
		// Closes the superclass state, the prefetched iterator and the prefetched sequence
		// together; all three are closed even when the sequence was never filled.
		AutoCloser.close(() -> super.closeInternal(theCallback),
		                 mPrefetchedIterator,
		                 mPrefetchedSeq);
	}
}
