package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Queues;

import java.util.Queue;

import org.openrdf.model.Value;

/**
* <p>Property paths with no unbound variables in the start or end positions.  This is basically the question of %x% path %y%,
* with no bound values in the path itself</p>
* <p/>
* <p>This works by walking the path starting from %x%, binding %x% to each possible value of %x%.  It then runs the path from this
* value, and looks at the values coming off.  If any of those values match %y%, we answer yes.  If walking the path from %x% never
* results in %y%, the answer is no</p>.
*/
final class PropertyPathNoVarsOp extends AbstractPropertyPathOperator {

	/**
	 * This is a yes/no operator, so at most one solution is ever produced.
	 */
	private boolean mComputed;

	PropertyPathNoVarsOp(ExecutionContext theIndex, PlanNode thePathExpr,
	                                   long theMinLength, Variable thePathStart, Variable thePathEnd,
	                                   Variable theContext, long[] theActiveGraph, PlanVarInfo theInfo) {
		super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theInfo);

		// Both the start and the end must be constants.
		Preconditions.checkArgument(thePathStart.hasValue() && thePathEnd.hasValue(), "No vars expected");
	}

    @Override
    protected Solution computeNext() throws OperatorException {
		if (mComputed) {
			return endOfData();
		}

		mComputed = true;

		// BFS for a path between the two values in the path start and end
		long aStartValue = getPathStart().getIndex();
		long aEndValue = getPathEnd().getIndex();

		PlanNode aPath = getPath();
		// When the path has no variables this is -1, so the temporary variable gets id 0.
		int aMaxVarId = aPath.getAllVars().isEmpty() ?
		                -1 :
		                Ordering.<Integer>natural().max(aPath.getAllVars());

		// we use a temporary end variable to act as a "wildcard" for our search through the space of possible paths
		Variable aTempVar = PlanNodes.var(Variable.isAddressableName(getPathEnd().getName()) ?
		                        getPathEnd().getName() :
		                        aMaxVarId + 1 /* arbitrary, make sure this is an unused var id */);

		PlanNode aTemplateNode = TransformingPlanNodeVisitor.transform(aPath, new PlanNodeVarReplacer(ImmutableMap.<PlanNode.VariableOrValue, PlanNode.VariableOrValue>of(getPathEnd(), aTempVar)));

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Template:\n" + PlanUtil.toString(aTemplateNode));
		}

		// queue of vertices to walk through looking for the final end value
		Queue<Long> aQueue = Queues.newArrayDeque();

		// set of vertices we've already visited, so we don't visit them again
		LongOpenHashSet aVisited = new LongOpenHashSet();

		// With a minimum of 0 and equal ends, the answer is yes without running the path, and the
		// loop is skipped.
		boolean aFound = getMinLength() == 0 && aStartValue == aEndValue;

		aQueue.add(aStartValue);
		// The start is marked visited so it is never queued again.
		aVisited.add(aStartValue);

		while (!aQueue.isEmpty() && !aFound) {
			checkCanceled();

			// get the current vertex
			long aIndex = aQueue.remove();
			Value aValue = getMappings().getValue(aIndex);

			// set the path start to be the current vertex, so we're running off of a single constant
			// rather than any arbitrary start variable, which would be too expensive
			PlanNode aNode = TransformingPlanNodeVisitor.transform(aTemplateNode,
			                                                       new PlanNodeVarReplacer(ImmutableMap.<PlanNode.VariableOrValue, PlanNode.VariableOrValue>of(getPathStart(), new Variable(getPathStart().getName(), aValue, aIndex))));

			Operator mOp = null;

			try {
				mOp = createOpWithNewPlan(aNode);

				while (mOp.hasNext()) {

					// get the value of the result of the path expression, this should be our next value in the chain
					long aNewIndex = mOp.next().get(aTempVar.getName());

					// if its the end value, then we have a match.
					if (aNewIndex == aEndValue) {
						aFound = true;
						break;
					}

					// haven't seen this one before, add it to the queue to check
					if (aVisited.add(aNewIndex)) {
						aQueue.add(aNewIndex);
					}
				}
			}
			finally {
				// Each per-vertex operator is closed, including on a match break or an exception.
				if (mOp != null) {
					mOp.close();
				}
			}
		}

		// Yes is the template solution with no new bindings; no is an empty result.
		return aFound ? mTemplateSolution : endOfData();
    }
}
