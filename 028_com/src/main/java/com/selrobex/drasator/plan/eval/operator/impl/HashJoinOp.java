/*
 * Joins two inputs by building a table from every right row, then probing it with each left row.
 * computeNext runs a state machine: INIT builds the table; MOVE fetches a left row and looks it
 * up; CROSS walks the matching table rows; OUTER emits an unmatched left row on its own for outer
 * joins; DONE ends the output. Each handler returns null to mean "state changed, keep looping".
 * When plan nodes are given, the number of rows read from each side is reported to the context's
 * cardinality notifier. Closing releases the current match iterator and the table, then flushes
 * the memory tracker.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.CardinalityFeedbackOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Sets;

import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a hash join operator.
 */
public class HashJoinOp extends AbstractHashJoinOp implements CardinalityFeedbackOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(HashJoinOp.class);

	private final PlanNode mLeftNode;
	private final PlanNode mRightNode;

	private enum HashState {
		INIT,
		MOVE,
		CROSS,
		OUTER,
		DONE
	}

	/**
	 * Starts at INIT; performReset sets it back to INIT, and endOfHash moves it to DONE.
	 */
	private HashState mState = HashState.INIT;
	final int mJoinKey;
	/**
	 * Package-visible so that copyForArguments can hand one built table to a copy reading the same
	 * right input.
	 */
	SolutionTable mHashtable = null;
	/**
	 * Records whether the current left row produced at least one joined row, which decides if
	 * OUTER emits it.
	 */
	private boolean mLeftJoined = false;
	private CloseableIterator<Solution> mTableSolutions;
	private Solution mLeftHead = null;
	/**
	 * When true, the table is built without first asking the left input whether it has rows.
	 */
	private final boolean mIsLeftPipelineBreaker;
	/**
	 * Counts left rows pulled; a skip sets it to Long.MIN_VALUE, which blocks the final report.
	 */
	private long mLeftCardinality = 0L;
	private QueryMetrics.OperationTrackingCollector mSpillingTracker = null;

	public HashJoinOp(final ExecutionContext theExecutionContext,
	                  final Operator theLeft, final Operator theRight,
	                  final boolean theIsLeftPipelineBreaker,
	                  final PlanNode theLeftNode, final PlanNode theRightNode,
	                  final boolean theOuter,
	                  final Expression theCondition,
	                  final int theJoinKey,
	                  final int[] theCommonVars,
	                  final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
		super(theExecutionContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory);

		mJoinKey = theJoinKey;
		mLeftNode = theLeftNode;
		mRightNode = theRightNode;
		mIsLeftPipelineBreaker = theIsLeftPipelineBreaker;
	}

	public HashJoinOp(final ExecutionContext theExecutionContext,
	                  final Operator theLeft, final Operator theRight,
	                  final boolean theOuter, final Expression theCondition,
	                  final int theJoinKey,
        	          final int[] theCommonVars,
	                  final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
		// No plan nodes are passed, so this form never reports cardinalities.
		this(theExecutionContext, theLeft, theRight, false, null, null, theOuter, theCondition, theJoinKey, theCommonVars, theBuilderFactory);
	}

	@Override
	public final void close() throws OperatorException {
		try {
			// The finally block flushes the tracker even if a close throws; the tracker is still
			// null when no table was built.
			AutoCloser.close(super::close, mTableSolutions, mHashtable);
		}
		finally {
			flushMetricCollector(mSpillingTracker);
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "HashJoin(keys=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		Solution aResult = null;
		do {
			switch (mState) {
				case INIT:
					// Only the state change made by _init matters here; a null result keeps the
					// loop going.
					_init();
					break;
				case OUTER:
					aResult = _nextOuter();
					break;
				case CROSS:
					aResult = _nextCross();
					break;
				case MOVE:
					aResult = _nextLeft();
					break;
				case DONE:
					return endOfData();
			}
		}
		while (aResult == null);
		return aResult;
	}

	private Solution _nextOuter() throws OperatorException {
		final Solution aTmp = mLeftHead;
		mState = HashState.MOVE;
		mLeftHead = null;
		// Trace: a left row that joined at least once returns null, and the loop moves on in MOVE;
		// one that never joined is returned unpaired.
		return !mLeftJoined ? aTmp : null;
	}

	private Solution _nextCross() throws OperatorException {
		while (mTableSolutions.hasNext()) {
			// Cancellation is checked once per table row, so a long match list can still be
			// interrupted.
			checkCanceled();

			final Solution aEntry = mTableSolutions.next();
			// join may return null when the condition rejects a pair; only a non-null result marks
			// the left row as joined.
			final Solution aJoined = join(mLeftHead, aEntry);
			if (aJoined != null) {
				mLeftJoined = true;
				return aJoined;
			}
		}
		// No more hash-table matches for the left solution.
		mTableSolutions.close();
		//scan over
		if (!mIsOuter) {
			// Not an outer join, move on to the next left input
			mLeftHead = null;
			mState = HashState.MOVE;
		}
		else {
			// Outer join, so emit the left solution if it was never joined
			mState = HashState.OUTER;
		}
		return null;
	}

	private Solution _nextLeft() throws OperatorException {
		// A non-null head means a fetched left row not yet looked up: MOVE first fetches with a
		// null head and returns null, then on the next pass probes the table.
		if (mLeftHead != null) {
			// Check if the hash-table has any rows
			mTableSolutions = mHashtable.lookup(mLeftHead);
			if (mTableSolutions.hasNext()) {
				mState = HashState.CROSS;
				return null;
			}
			mTableSolutions.close();
			// For a non-outer join with no matches, control falls through and fetches the next
			// left row in the same call.
			if (isOuter()) {
				mState = HashState.OUTER;
				return null;
			}
		}

		if (!mLeft.hasNext()) {
			// The count is reported only when a left plan node exists and no skip has made the
			// count inaccurate.
			if (mLeftNode != null && mLeftCardinality >= 0) {
				mExecutionContext.getCardinalityNotifier().notify(mLeftCardinality, mLeftNode);
			}

			return endOfHash();
		}

		// Get a solution from the left input
		mLeftHead = mLeft.next();
		mLeftCardinality++;
		mLeftJoined = false;
		return null;
	}

	private Solution _init() throws OperatorException {
		// No pending data
		mLeftHead = null;
		mLeftJoined = false;
		mTableSolutions = null;

		// Because of short-circuit evaluation, mLeft.hasNext() is not called when the left side is
		// a pipeline breaker.
		if (!(mIsLeftPipelineBreaker || mLeft.hasNext())) {
			// Special case: we have no input
			return endOfHash();
		}

		// Build out the hash table side per the implementation type
		if (mHashtable == null) {
			// The table is built only once; an existing table, from a reset or a copy, is reused.
			buildHashTable();
		}

		// Now consider the left
		mState = HashState.MOVE;

		// The state is set to MOVE first, but endOfHash overrides it when an empty table means a
		// non-outer join can produce nothing.
		if (mHashtable.isEmpty() && !isOuter()) {
			// Special case: we have no hash-table rows and it's not an outer join
			return endOfHash();
		}

		return null;
	}

	private Solution endOfHash() throws OperatorException {
		mState = HashState.DONE;
		return endOfData();
	}

	protected void buildHashTable() throws OperatorException {
		Timer hashTimer = null;
		if (LOGGER.isDebugEnabled()) {
			hashTimer = new Timer();
			hashTimer.start();
		}

		mSpillingTracker = getQueryMetrics().createMemoryTracker();

		long aCardinality;
		// The builder is closed by try-with-resources once build has produced the table.
		try (SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get(addCanceller(mSpillingTracker))) {
			aCardinality = addAll(aBuilder);
			mHashtable = aBuilder.build();
		}

		if (LOGGER.isDebugEnabled()) {
			hashTimer.stop();
			// hashTimer is non-null here, because both blocks check the same debug flag.
			LOGGER.debug("{} solutions added to hashtable in {} ms", mHashtable.size(), hashTimer.getTotal());
		}

		if (mRightNode != null) {
			mExecutionContext.getCardinalityNotifier().notify(aCardinality, mRightNode);
		}
	}

	private long addAll(SolutionSequence.Builder theBuilder) {
		// With listeners waiting, the count comes from SolutionSequences.addAll; otherwise it is
		// the builder's size after adding every right row.
		if (mRightNode != null && mExecutionContext.getCardinalityNotifier().hasListeners()) {
			return SolutionSequences.addAll(theBuilder, mRight);
		} else {
			mRight.forEachRemaining(theBuilder::add);
			return theBuilder.size();
		}
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException  {
		// A skip before the first row still builds the table; if that ends the output, the skip
		// ends it too.
		if (mState == HashState.INIT) {
			_init();
			if (mState == HashState.DONE) {
				return endOfData();
			}
		} else if (mState == HashState.CROSS) {
			// The pending match iterator is closed because the current left row is being
			// abandoned.
			mTableSolutions.close();
		}

		// the left cardinality is no longer accurate after a skip, so it is not reported
		mLeftCardinality = Long.MIN_VALUE;

		// Leaving the state at MOVE with this head set makes computeNext probe the table for the
		// skipped-to row first.
		mLeftHead = mLeft.skipTo(theSoln);
		mLeftJoined = false;
		mState = HashState.MOVE;
		return computeNext();
	}

	@Override
	protected void performReset() throws OperatorException  {
		// mHashtable is not cleared here, so after a reset _init reuses the existing table.
		super.performReset();
		mState = HashState.INIT;
		mLeftCardinality = 0;
	}

	@Override
	public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {
		// Each hash key variable must be shared by both new inputs.
		assert IntStream.of(mHashIndexes)
				.allMatch(v -> Sets.intersection(theLeft.getVars(), theRight.getVars()).contains(v));

		HashJoinOp aOp = new HashJoinOp(mExecutionContext, theLeft, theRight, mIsOuter, mCondition, mJoinKey, mHashIndexes, mTableBuilderFactory);

		// If this operator's table is valid for the given right, we can reuse it
		if (theRight == mRight) {
			aOp.mHashtable = mHashtable;
		}

		return aOp;
	}

	SolutionTable getSolutionTable() {
		return mHashtable;
	}
}
