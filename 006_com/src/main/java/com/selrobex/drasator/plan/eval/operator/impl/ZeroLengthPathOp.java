/*
 * Produces zero-length path matches, where the path's start and end are the same node. On first
 * use it chooses a child operator. When start and end are both constants, it uses ZeroPath if they
 * are equal and EmptyOp otherwise. When one side is constant, it binds the other variable to that
 * constant in the template solution and emits it once. When both are variables, ZeroPath
 * enumerates start values and copies each to the end. Each node matched this way is added to the
 * visited set, and next and skipTo both delegate to the lazily built child.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

/**
 * A helper class for determining ZeroPath expressions.
 */
final class ZeroLengthPathOp extends AbstractPropertyPathOperator {

	/**
	 * Null until zeroLengthPath builds it on the first computeNext or computeSkipTo; close only
	 * closes it if it was built.
	 */
	private Operator mChildOperator;

	private final Set<Long> mFilteredValues;

	/**
	 * Passed in by the caller, so entries added here are visible to whoever holds the same set.
	 */
	private final Set<UnaryCount> mVisited;

	ZeroLengthPathOp(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength, Variable thePathStart, Variable thePathEnd, Variable theContext,
	                 long[] theActiveGraph, Set<Long> theFilteredValues, PlanVarInfo theInfo,
	                 final Set<UnaryCount> theVisited, Solution theTemplateSolution) {
		super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, SortType.UNSORTED, theInfo, theTemplateSolution);
		mFilteredValues = theFilteredValues;
		mVisited = theVisited;
	}

	@Override
	public PlanNode getPath() {
		return PlanNodes.empty();
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		if (mChildOperator != null) {
			mChildOperator.close();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		// Cancellation is checked on every call, before the child is built or read.
		checkCanceled();

		if (mChildOperator == null) {
			mChildOperator = zeroLengthPath();
		}

		if (mChildOperator.hasNext()) {
			return mChildOperator.next();
		}

		return endOfData();
	}

	private Operator zeroLengthPath() {
		// both are constants, check if they match;
		// if not no results
		if (getPathStart().hasValue() && getPathEnd().hasValue()) {
			// Both ends are constants, so their ids are compared directly. Equal ids still go
			// through ZeroPath, and unequal ids give no result.
			if (getPathStart().getIndex() == getPathEnd().getIndex()) {
				return new ZeroPath(mExecutionContext);
			}
			else {
				return new EmptyOp();
			}
		}
		// one var one constant: the var takes the constant
		else if (getPathStart().hasValue() && !getPathEnd().hasValue()) {
			// Get the var
			mVisited.add(UnaryCounts.create(getPathStart().getIndex(), getPathStart().getIndex()));
			// The template solution is changed in place. For example, with start constant 42 and
			// end unbound, end is set to 42, (42, 42) is recorded as visited, and the singleton
			// emits that template once.
			mTemplateSolution.set(getPathEnd().getName(), getPathStart().getIndex());
			return new SingletonOp(mTemplateSolution);
		}
		else if (!getPathStart().hasValue() && getPathEnd().hasValue()) {
			// make the var hold the constant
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

		// skipTo may be the first call on this operator, so it must build the child too.
		if (mChildOperator == null) {
			mChildOperator = zeroLengthPath();
		}

		return mChildOperator.skipTo(theSoln);
	}

	/**
	 * Enumerates start values through AbstractTopOp, which is given the start variable, context,
	 * active graph, template singleton and filtered values. Every solution it returns, from next
	 * or skipTo, passes through process.
	 */
	private class ZeroPath extends AbstractTopOp {

		private final int mPathStartVar;
		private final int mPathEndVar;
		private final int mContextVar;

		private ZeroPath(ExecutionContext theIndex) {
			super(theIndex, ZeroLengthPathOp.this.getPathStart(), ZeroLengthPathOp.this.getContext(), ZeroLengthPathOp.this.getActiveGraph(),
			      new SingletonOp(ZeroLengthPathOp.this.mTemplateSolution), ZeroLengthPathOp.this.mFilteredValues);

			mPathStartVar = ZeroLengthPathOp.this.getPathStart().getName();
			mPathEndVar = ZeroLengthPathOp.this.getPathEnd().getName();
			// The context variable is -1 when there is none. process checks it with
			// Variable.isAddressableName before reading it.
			mContextVar = ZeroLengthPathOp.this.getContext() == null ? -1 : ZeroLengthPathOp.this.getContext().getName();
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
			if (aSoln != null) {
				// Copying start into end makes every emitted solution a path of length zero from a
				// node to itself.
				long aValue = aSoln.get(mPathStartVar);

				// initialize end to the value of start.
				// this ensures that join will always join
				// the single element varpath operator
				aSoln.set(mPathEndVar, aValue);

				// When the context slot is not addressable, the visited entry uses -1 as its
				// context, giving for example (5, 5, -1) for node 5.
				long aContext = Variable.isAddressableName(mContextVar) ? aSoln.get(mContextVar) : -1;

				// set as if a function was applied
				ZeroLengthPathOp.this.mVisited.add(UnaryCounts.create(aValue, aValue, aContext));
			}

			return aSoln;
		}

		@Override
		public Solution computeSkipTo(Solution theSoln) throws OperatorException {
			return process(super.computeSkipTo(theSoln));
		}

		@Override
		public void accept(OperatorVisitor theVisitor) {
			// ZeroPath operators are disjoint from the solution tree
		}
	}

}
