/*
 * Decides whether a path connects two constant terms, using a breadth-first search over the nodes
 * reachable from the start. The end constant in the path is swapped for a temporary variable once.
 * Then, for each dequeued node, the start constant is replaced by that node and the plan is
 * evaluated to list the node's neighbours. At most one result, the template solution, is returned
 * when the end is reached, and mComputed stops later calls from searching again until reset.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.common.collect.Queues;

import java.util.Queue;

import org.openrdf.model.Value;

final class PropertyPathNoVarsOp extends AbstractPropertyPathOperator {

	/**
	 * If iteration is complete
	 */
	private boolean mComputed;

	PropertyPathNoVarsOp(ExecutionContext theIndex, 
	                     PlanNode thePathExpr,
	                     long theMinLength, 
	                     QueryTerm thePathStart, 
	                     QueryTerm thePathEnd, 
	                     QueryTerm theContext,
	                     QueryDataset theQueryDataset, 
	                     QueryDataset.Scope thePathScope, 
	                     PlanVarInfo theInfo) {
		super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, theInfo);

		// Fails with IllegalArgumentException unless both ends are constant, which the index
		// lookups and substitutions below rely on.
		Preconditions.checkArgument(thePathStart.isConstant() && thePathEnd.isConstant(), "No vars expected");
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mComputed) {
			return endOfData();
		}

		mComputed = true;


		long aStartValue = getPathStart().getIndex();
		long aEndValue = getPathEnd().getIndex();

		PlanNode aPath = getPath();

		// A temporary variable id one above the highest variable in the path cannot clash with any
		// of them; when the path has no variables, -1 gives id 0.
		final int aMaxVarId = aPath.getAllVars().isEmpty()
		                    ? -1
		                    : Ordering.natural().<Integer>max(aPath.getAllVars());

		Variable aTempVar = Expressions.variable(getPathEnd().isVariable() 
		                                           ? getPathEnd().getName() 
		                                           : aMaxVarId + 1);

		PlanNode aTemplateNode = PlanNodeVarReplacer.create()
		                                            .constant(getPathEnd().getValue(), aTempVar) // replace the constant with the dummy variable
		                                            .replace(aPath);                             // the path

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Template:\n" + PlanUtil.toString(aTemplateNode));
		}

		// the nodes to visit
		Queue<Long> aQueue = Queues.newArrayDeque();
		// the nodes visited thus far
		LongHashSet aVisited = new LongHashSet();
		// With minimum length 0, a start equal to the end counts as found without evaluating the
		// path at all.
		boolean aFound = getMinLength() == 0 && aStartValue == aEndValue;

		aQueue.add(aStartValue);
		aVisited.add(aStartValue);

		// For example, with edges a to b and b to c, searching from a to c: evaluating a yields b,
		// which is queued; evaluating b then yields c, and the search stops with a match.
		while (!aQueue.isEmpty() && !aFound) {
			checkCanceled();

			long aIndex = aQueue.remove();
			Value aValue = getMappings().getValue(aIndex);

			PlanNode aNode = PlanNodeVarReplacer.create()
			                                    .constant(getPathStart().getValue(), Expressions.constant(aValue, aIndex))
			                                    .replace(aTemplateNode);

			Operator mOp = null;
			try {
				mOp = createOpWithNewPlan(aNode);
	
				while (mOp.hasNext()) {
					long aNewIndex = mOp.next().get(aTempVar.getName());
	
					if (aNewIndex == aEndValue) {
						aFound = true;
						break;
					}
					// Nodes are marked visited when they are queued, starting with the start node
					// itself, so a cycle can never put a node back on the queue.
					if (aVisited.add(aNewIndex)) { // returns false if the index was already there
						aQueue.add(aNewIndex);
					}
				}
			}
			finally {
				if (mOp != null) {
					mOp.close();
				}
			}
		}

		return aFound ? mTemplateSolution : endOfData();
	}

	protected void performReset() throws OperatorException {
		// Clearing the flag lets the next computeNext run the whole search again.
		mComputed = false;
	}
}
