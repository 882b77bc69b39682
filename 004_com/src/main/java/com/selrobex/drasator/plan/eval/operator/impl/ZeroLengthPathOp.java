/*
 * Produces the bindings for a zero-length property path, where the start and end of the path are
 * the same node. On the first call to computeNext or computeSkipTo, zeroLengthPath picks a child
 * operator based on which ends are constants, and every later call forwards to that child. close
 * and reset are passed on to the child. Every node this operator binds is added to the
 * caller-supplied visited set as a (node, node) count. The template solution is filled in only
 * when the child is first built.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Operator for handling zero length property paths.
 */

final class ZeroLengthPathOp extends AbstractPropertyPathOperator {

	/**
	 * The operator which actually generates the results.
	 */
	private Operator mChildOperator;

	/**
	 * Handed only to the ZeroPath child's base operator, so it matters only when zeroLengthPath
	 * takes its last branch.
	 */
	private final LongSet mFilteredValues;

	/**
	 * The caller's own set instance, kept by reference; zeroLengthPath and ZeroPath.process add to
	 * it, so the caller sees every node bound here.
	 */
	private final Set<UnaryCount> mVisited;

	ZeroLengthPathOp(final ExecutionContext theIndex,
	                 final long theMinLength,
	                 final QueryTerm thePathStart,
	                 final QueryTerm thePathEnd,
	                 final QueryTerm theContext,
	                 final QueryDataset theQueryDataset,
	                 final QueryDataset.Scope thePathScope,
	                 final LongSet theFilteredValues,
	                 final PlanVarInfo theInfo,
	                 final Set<UnaryCount> theVisited) {
		// The child plan is empty because no edge is traversed, and results are declared UNSORTED.
		super(theIndex, PlanNodes.empty(), theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, SortType.UNSORTED, theInfo);

		mFilteredValues = theFilteredValues;
		mVisited = theVisited;
	}

	@Override
	public PlanNode getPath() {
		return PlanNodes.empty();
	}

	@Override
	public void close() throws OperatorException {
		// The child is null if no result was ever requested, so it is closed only when it exists.
		super.close();

		if (mChildOperator != null) {
			mChildOperator.close();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		if (mChildOperator == null) {
			mChildOperator = zeroLengthPath();
		}
		if (mChildOperator.hasNext()) {
			return mChildOperator.next();
		}
		return endOfData();
	}

	/**
	 * Only the existing child is reset, so the branch chosen and the template values set in
	 * zeroLengthPath stay in place for the rerun.
	 */
	protected void performReset() throws OperatorException{
		if (mChildOperator != null) {
			mChildOperator.reset();
		}

	}

	/**
	 * Chooses by the constancy of the ends. For example, a constant start 5 with a variable end ?y
	 * yields one solution with ?y = 5 and records (5, 5). Two constants with different indexes
	 * yield nothing. Two variables, and also two constants with the same index, fall through to
	 * ZeroPath.
	 */
	private Operator zeroLengthPath() {
		if (getPathStart().isConstant()
		    && getPathEnd().isConstant()
		    && getPathStart().getIndex() != getPathEnd().getIndex()) {
			return new EmptyOp(mExecutionContext);
		}
		else if (getPathStart().isConstant() && !getPathEnd().isConstant()) {
			mVisited.add(UnaryCounts.create(getPathStart().getIndex(), getPathStart().getIndex()));
			// The shared template is modified in place, and the SingletonOp then emits it as its
			// single solution.
			mTemplateSolution.set(getPathEnd().getName(), getPathStart().getIndex());
			return new SingletonOp(mTemplateSolution);
		}
		else if (!getPathStart().isConstant() && getPathEnd().isConstant()) {
			mVisited.add(UnaryCounts.create(getPathEnd().getIndex(), getPathEnd().getIndex()));
			mTemplateSolution.set(getPathStart().getName(), getPathEnd().getIndex());
			return new SingletonOp(mTemplateSolution);
		}
		else {
			return new ZeroPath(mExecutionContext);
		}
	}


	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		// skipTo may arrive before any computeNext, so the child is built lazily here too.
		if(mChildOperator == null) {
			mChildOperator = zeroLengthPath();
		}
		return mChildOperator.skipTo(theSoln);
	}

	/**
	 * Compute the 0 length path when both start and end nodes are variables.
	 */
	private class ZeroPath extends AbstractTopOp {

		private final int mPathStartVar;

		private final int mPathEndVar;

		private final int mContextVar;

		private final Solution mSolution;

		private ZeroPath(ExecutionContext theIndex) {
			// The base operator receives the path start, the context, the active graph, a
			// one-solution input built from the template, and the filtered values. process then
			// reads the start variable from each solution the base operator yields.
			super(theIndex, ZeroLengthPathOp.this.getPathStart(), ZeroLengthPathOp.this.getContext(), ZeroLengthPathOp.this.getActiveGraph(), new SingletonOp(ZeroLengthPathOp.this.mTemplateSolution), ZeroLengthPathOp.this.mFilteredValues);
			mPathStartVar = ZeroLengthPathOp.this.getPathStart().getName();
			mPathEndVar = ZeroLengthPathOp.this.getPathEnd().getName();
			// -1 means there is no context variable; process tests for a value of at least 0
			// before reading one.
			mContextVar = ZeroLengthPathOp.this.getContext() == null ? -1 : ZeroLengthPathOp.this.getContext().getName();
			// A single result object holding only the start and end variables. It is overwritten
			// by every call to process, so a returned solution stays valid only until the next
			// call.
			mSolution = theIndex.getSolutionFactory().variables(ImmutableSet.of(mPathStartVar, mPathEndVar)).newSolution();
		}

		@Override
		public String toString() {
			return "ZeroLengthPath";
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			return process(super.computeNext());
		}

		private Solution process(Solution aSoln) {
			if(aSoln != null) {
				// The start value is copied to both variables. For example, a base solution with
				// ?x = 7 gives ?x = 7, ?y = 7 and records (7, 7, context), with context -1 when
				// there is none.
				final long aValue = aSoln.get(mPathStartVar);
				mSolution.set(mPathStartVar, aValue);
				mSolution.set(mPathEndVar, aValue);

				final long aContext = mContextVar >= 0 ? aSoln.get(mContextVar) : -1;

				ZeroLengthPathOp.this.mVisited.add(UnaryCounts.create(aValue, aValue, aContext));
			}
			return mSolution;
		}

		@Override
		public Solution computeSkipTo(Solution theSoln) throws OperatorException {
			return process(super.computeSkipTo(theSoln));
		}

		/**
		 * Visitors do not descend into this internal operator.
		 */
		@Override
		public void accept(final OperatorVisitor theVisitor) {
			// no-op
		}
	}
}
