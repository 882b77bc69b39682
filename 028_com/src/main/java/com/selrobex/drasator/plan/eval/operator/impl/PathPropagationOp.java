/*
 * Puts back the path information that a unary child loses when it turns a path solution into a
 * plain one. It peeks at the grandchild's next row first, then pulls the child's next row; when
 * the peeked row is a PathSolution, the child's result is rewrapped with that row's path variable,
 * start, end and edges. The peek must come before the child call, since pulling from the child
 * advances the grandchild. Visitors see only the child, so this operator stays hidden in plan
 * walks.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.google.common.base.Preconditions;

public class PathPropagationOp extends AbstractUnaryOperator {
	private final Operator mGrandChild;

	public PathPropagationOp(final ExecutionContext theIndex, final UnaryOperator theChild, final SortType theSortType) {
		super(theIndex, theChild, theSortType);
		mGrandChild = theChild.getArg();
	}

	@Override
	protected Solution computeNext() {
		// Termination is decided by the grandchild: once it is exhausted, no further child rows
		// are taken.
		if (mGrandChild.hasNext()) {
			final Solution next = mGrandChild.peek();

			// re-wrap the child's result so the path of the grandchild's row is kept
			if (next instanceof PathSolution) {
				PathSolution pathSoln = (PathSolution) next;

				Solution processed = getArg().next();

				return new PathSolution(processed,
				                        pathSoln.getPathVar(),
				                        pathSoln.getStartVar(),
				                        pathSoln.getEndVar(),
				                        pathSoln.getEdges());
			}
			else {
				return getArg().next();
			}
		}

		return endOfData();
	}

	public UnaryOperator copyForArgument(final Operator theArg) {
		// The argument must itself be unary, because the constructor reads its argument to find
		// the grandchild.
		Preconditions.checkArgument(theArg instanceof UnaryOperator);

		return new PathPropagationOp(mExecutionContext, (UnaryOperator) theArg, mSortType);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		getArg().accept(theVisitor);
	}
}
