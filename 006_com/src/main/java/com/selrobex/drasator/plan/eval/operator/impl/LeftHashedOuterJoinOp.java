/*
 * Hash join that first drains the left side into a SolutionTable, then streams the right side and
 * pairs each right solution with the table entries compatibleWith it. Each result is written into
 * the shared mSolution. With outer semantics, every matched table entry is recorded in mJoined.
 * Once the right side runs out, the table is walked again, and entries never matched are returned
 * on their own. Iterators, the table and the buffers are released by cleanup.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.HashSetMutableSolutionSequence;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LeftHashedOuterJoinOp extends AbstractHashJoinOp {

	private static final Logger LOGGER = LoggerFactory.getLogger(LeftHashedOuterJoinOp.class);

	/**
	 * Key for the join
	 */
	private int mJoinKey;

	/**
	 * Whether or not we anything left
	 */
	private boolean hasNext;

	/**
	 * Hash table used for the join
	 */
	private SolutionTable hash;

	/**
	 * Hash iterator
	 */
	private Iteration<Solution, OperatorException> iter;

	/**
	 * Iterator over the outer (the hash sidee)
	 */
	private Iteration<Solution, OperatorException> outerIter;

	/**
	 * Operator that generates the hash
	 */
	private Operator hashOp;

	/**
	 * Operator to iterate over
	 */
	private Operator iterOp;

	/**
	 * Most recent solution from {@link #iterOp}
	 */
	private Solution iterOpSoln;

	/**
	 * Accumlate all of the joined solutions for use in outer conditionals
	 */
	private SolutionSequence.Builder mJoined;

	/**
	 * This is the frozen set of matched entries, built when the outer pass starts.
	 */
	private SolutionSequence mSequence;

	LeftHashedOuterJoinOp(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final ValueProvider theCondition, final int theJoinKey, final int[] theCommonVars, final SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
		super(theExecutionContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory);
		this.hash = null;
		this.iter = null;
		this.outerIter = null;
		this.hasNext = true;
		// build returns the very sequence that add fills, and close releases nothing.
		this.mJoined = new SolutionSequence.Builder() {

			private final HashSetMutableSolutionSequence mSequence = new HashSetMutableSolutionSequence();

			@Override
			public SolutionSequence.Builder add(final Solution theSolution) throws OperatorException {
				mSequence.add(theSolution);
				return this;
			}

			@Override
			public SolutionSequence build() throws OperatorException {
				return mSequence;
			}

			@Override
			public void close() throws OperatorException {
			}
		};

		mJoinKey = theJoinKey;

		// The left side is hashed and the right side streamed, so the outer pass emits unmatched
		// left entries.
		hashOp = mLeft;
		iterOp = mRight;
	}

	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

	@Override
	public void close() throws OperatorException {
		try {
			cleanup();
		}
		finally {
			super.close();
		}
	}

	private void cleanup() throws OperatorException {
		CloseableCloser aCloser = CloseableCloser.create();

		Iterations.closeQuietly(iter);
		Iterations.closeQuietly(outerIter);

		aCloser.register(hash);
		aCloser.register(mSequence);
		aCloser.register(mJoined);

		try {
			aCloser.close();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
		finally {
			// These are nulled even if closing fails, so later calls find no stale table or
			// iterators.
			hash = null;
			mSequence = null;
			mJoined = null;
			iter = null;
			outerIter = null;
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "RightOuterHashJoin(keys=" + mJoinKey + (isOuter() ? " outer" : "") +
		       (mCondition == null ? "" : ", " + mCondition) + ")";
	}


	@Override
	protected Solution computeNext() throws OperatorException {

		if (!hasNext) {
			return endOfData();
		}

		// The table is built lazily on the first request, draining the whole left side before any
		// output.
		if (hash == null) {
			buildHashTable();
		}

		// A new right solution is fetched only when the current bucket is used up and the outer
		// pass hasn't started.
		if (((iter == null) ||
			 (!iter.hasNext())) &&
			(outerIter == null)) {
			hasNext = _next();
		}

		while (iter != null && iter.hasNext()) {
			Solution aEntry = iter.next();

			boolean canJoin = mSolution.join(aEntry, iterOpSoln);

			// Inner joins return every compatible pair. Outer joins also need the condition to
			// hold, and a pair that fails it is skipped.
			if (canJoin && (!mIsOuter || mCondition == null || canAdd(mSolution))) {
				if (mIsOuter) {
					// The entry is marked as matched so the outer pass won't emit it again alone.
					mJoined.add(aEntry);
				}
				return mSolution;
			}
			else if ((iter == null) ||
					 (!iter.hasNext())) {
				hasNext = _next();
			}
		}

		// The right side is exhausted, so the code switches to the outer pass once.
		if (mIsOuter && !hasNext && outerIter == null) {
			outerIter = hash.iteration();
			hasNext = true;
			mSequence = mJoined.build();
		}

		if (mIsOuter && outerIter != null) {
			hasNext = true;
			while (outerIter.hasNext()) {
				Solution aSoln = outerIter.next();
				// Only entries that never joined are returned, without any right-side bindings.
				if (!mSequence.contains(aSoln)) {
					return aSoln;
				}
			}

			hasNext = false;
		}

		cleanup();

		return endOfData();
	}

	/**
	 * Build the hash table
	 *
	 * @throws OperatorException
	 */
	private void buildHashTable() throws OperatorException {
		SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();
		while (hashOp.hasNext()) {
			Solution aSoln = hashOp.next();
			// Solutions with zero multiplicity stay out of the table.
			if (aSoln.getMultiplicity() == 0) {
				continue;
			}
			aSoln = aSoln.copy();
			// Works on the copy, setting the join key's value as the solution's value before
			// adding it.
			aSoln.setValue(aSoln.get(mJoinKey));
			aBuilder.add(aSoln);
		}

		try {
			hash = aBuilder.build();
		}
		finally {
			try {
				aBuilder.close();
			}
			catch (Exception e) {
				LOGGER.debug("There was an unexpected error closing the builder", e);
			}
		}

		hasNext = hash.size() > 0;
	}

	/**
	 * Advance the iterated side until a solution with compatible hash entries is found
	 *
	 * @return whether such a solution was found
	 * @throws OperatorException
	 */
	private boolean _next() throws OperatorException {
		while (true) {
			Solution aSoln = null;
			if (iterOp.hasNext()) {
				aSoln = iterOp.next();
			}
			else {
				return false;
			}
			if (iter != null) {
				// Closes the previous right solution's bucket before replacing it.
				iter.close();
			}
			iter = hash.compatibleWith(aSoln);
			// A right solution with no compatible entries is passed over, and the loop tries the
			// next one.
			if (iter != null && iter.hasNext()) {
				iterOpSoln = aSoln;
				return true;
			}
		}
	}

	@Override
	protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
		return super.computeSkipTo(theSolution);
	}
}
