/*
 * Answers whether a path connects two constant nodes, returning the template solution once if it
 * does and end of data otherwise. It runs a breadth-first search over node ids. For each dequeued
 * node, the path, with its end replaced by a temporary variable and its start set to that node, is
 * evaluated. Each id bound to the temporary variable is either the target or a new node to visit.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.Variable;
import com.selrobex.drasator.plan.Variables;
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

final class PropertyPathNoVarsOp extends AbstractPropertyPathOperator {

    /**
     * Set on the first call so the search runs only once; performReset clears it.
     */
    private boolean mComputed;

    PropertyPathNoVarsOp(ExecutionContext theIndex,
                         PlanNode thePathExpr,
                         long theMin,
                         QueryTerm theStart,
                         QueryTerm theEnd,
                         QueryTerm theContext,
                         long[] theActiveGraph,
                         PlanVarInfo theInfo) {
        super(theIndex, thePathExpr, theMin, theStart, theEnd, theContext, theActiveGraph, theInfo);
        Preconditions.checkArgument(theStart.isConstant() && theEnd.isConstant(), "No vars expected");
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (mComputed) {
            return endOfData();
        }

        mComputed = true;

        final long start = getPathStart().getIndex();
        final long end = getPathEnd().getIndex();

        final Queue<Long> queue = Queues.newArrayDeque();
        final LongOpenHashSet visited = new LongOpenHashSet();

        final PlanNode path = getPath();

        // Example: path variables {2, 7} give a temporary variable id of 8, and a path with no
        // variables gives 0, so the new variable cannot clash with existing ones.
        final int maxVarId = path.getAllVars().isEmpty() ? -1 : Ordering.<Integer> natural().max(path.getAllVars());

        final Variable tempVar = PlanNodes.var(getPathEnd().isVariable() ? getPathEnd().getName()
                                                                         : (maxVarId + 1));

        PlanNode templateNode = TransformingPlanNodeVisitor.transform(path, new PlanNodeVarReplacer(ImmutableMap.of(getPathEnd(), tempVar)));

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Template:\n" + PlanUtil.toString(templateNode));
        }

        // Minimum zero with equal ends matches without any step, and the loop is then skipped.
        boolean found = getMinLength() == 0
                        && start == end;

        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty() && !found) {

            checkCanceled();

            final long index = queue.remove();

            final Value value = getMappings().getValue(index);

            final PlanNode node =
                    TransformingPlanNodeVisitor.transform(templateNode,
                                                          new PlanNodeVarReplacer(ImmutableMap.of(getPathStart(),
                                                                                                  Variables.of(value, index))));

            Operator mOp = null;
            try {
                // Each node gets its own operator, closed in the finally block even when
                // evaluation fails or the loop breaks early.
                mOp = createOpWithNewPlan(node);
                while (mOp.hasNext()) {
                    final Solution soln = mOp.next();
                    final long newIndex = soln.get(tempVar.getName());
                    // The target check comes before the visited test, so with minimum length one
                    // and start equal to end, a cycle back to the start is still found.
                    if (newIndex == end) {
                        found = true;
                        break;
                    }
                    else if (visited.add(newIndex)) {
                        queue.add(newIndex);
                    }
                }
            }
            finally {
                if (mOp != null) {
                    mOp.close();
                }
            }
        }

        return found ? mTemplateSolution : endOfData();
    }

    protected void performReset() throws OperatorException {
        mComputed = false;
    }
}
