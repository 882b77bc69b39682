/*
 * Joins a path node with the patterns on its start and end terminals when those patterns bring
 * variables the path does not already cover. The start is handled first, and the end pattern is
 * then joined onto whatever root that produced. Join algorithm and side order are chosen from each
 * input's sort order on the terminal variable and, in one case, from the pattern's cardinality.
 * Variable and constant terminals leave the node unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.google.common.collect.Sets;

final class JoinPathTerminals {

    /**
     * With patterns at both ends, the result has the shape end-pattern joined with (start-pattern
     * joined with path).
     */
    static PlanNode optimize(PathPlanNode theNode, OptimizationContext theContext) {
        PlanNode aRoot = joinWithStartIfNecessary(theNode, theContext);
        return joinWithEndIfNecessary(aRoot, theNode);
    }

    private static JoinPlanNode createJoin(PatternPathTerminal theTerminal, PlanNode theOtherNode) {
        int aTerminalVar = theTerminal.getVariable();
        PlanNode aPattern = theTerminal.getPattern();
        JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join().joinKey(aTerminalVar);
        // Both sides sorted on the join variable allow a merge join with the pattern on the left;
        // if only the pattern is sorted, a direct hash join puts the other node on the left.
        if (aPattern.getSortType().isCompatible(aTerminalVar)) {
            if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
                // both the connecting variable and the other node output sorted results
                // go ahead and merge
                aBuilder = aBuilder.merge().left(aPattern).right(theOtherNode);
            } else {
                // pick a direct hash join with the other node on the left
                aBuilder = aBuilder.joinType(JoinType.DirectHash).left(theOtherNode).right(aPattern);
            }
        } else if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
            // For example, a pattern of 200,000 rows is sorted on the terminal variable and merged
            // with the already sorted other side; from 1,000,000 rows on, a direct hash join is
            // used instead, with the pattern on the left.
            if (aPattern.getCardinality().value() < 1_000_000) {
                // this pattern is small, sort it for now
                aBuilder = aBuilder.merge().left(PlanNodes.sort().sort(aTerminalVar).arg(aPattern).build()).right(theOtherNode);
            }
            else {
                // it's not _that_ small, sorting the other node is expensive, don't.
                aBuilder = aBuilder.joinType(JoinType.DirectHash).left(aPattern).right(theOtherNode);
            }
        } else if (aPattern.getSortType().isCompatible(theOtherNode.getAssuredVars())) {
            // direct hash with other node on the left
            aBuilder = aBuilder.joinType(JoinType.DirectHash).left(theOtherNode).right(aPattern);
        } else {
            // just hash everything
            aBuilder = aBuilder.joinType(JoinType.Hash).left(theOtherNode).right(aPattern);
        }
        // The join key is always the terminal variable, whichever branch built the join.
        return aBuilder.build();
    }

    /**
     * Returns the path node itself for variable and constant starts, and for a pattern start that
     * adds no variables.
     */
    private static PlanNode joinWithStartIfNecessary(final PathPlanNode thePathNode, final OptimizationContext theContext) {
        return thePathNode.getPathStart().accept(new PathTerminalVisitor<PlanNode>() {
            @Override
            public PlanNode visit(VariablePathTerminal theTerminal) {
                return thePathNode;
            }

            @Override
            public PlanNode visit(ConstantPathTerminal theTerminal) {
                return thePathNode;
            }

            @Override
            public PlanNode visit(PatternPathTerminal theTerminal) {
                if (!isJoinNecessary(thePathNode, theTerminal)) {
                    return thePathNode;
                }

                // The merge shortcut applies only when the connection has no query rewritings.
                if (theContext.getConnection().get().getQueryRewritings().isEmpty()) {
                    int aStart = theTerminal.getVariable();

                    // When the path and the start pattern are both sorted on the start variable,
                    // the pattern is merged into a copy of the path whose start is a plain
                    // variable terminal. Otherwise createJoin joins the pattern with the unchanged
                    // path node.
                    if (thePathNode.getPath().getSortType().isCompatible(aStart)
                        && theTerminal.getPattern().getSortType().isCompatible(aStart)) {
                        PathPlanNode aNewPathNode = thePathNode.toBuilder().pathStart(new VariablePathTerminal(aStart)).build();
                        return PlanNodes.join()
                                        .joinKey(aStart)
                                        .merge()
                                        .left(theTerminal.getPattern())
                                        .right(aNewPathNode)
                                        .build();
                    }
                }
                return createJoin(theTerminal, thePathNode);
            }
        });
    }

    /**
     * The end pattern is joined against the root from the start step, so the join may wrap the
     * join built there rather than the bare path node.
     */
    private static PlanNode joinWithEndIfNecessary(final PlanNode theRoot, final PathPlanNode thePathNode) {
        return thePathNode.getPathEnd().accept(new PathTerminalVisitor<PlanNode>() {
            @Override
            public PlanNode visit(VariablePathTerminal theTerminal) {
                return theRoot;
            }

            @Override
            public PlanNode visit(ConstantPathTerminal theTerminal) {
                return theRoot;
            }

            @Override
            public PlanNode visit(PatternPathTerminal theTerminal) {
                if (!isJoinNecessary(thePathNode, theTerminal)) {
                    return theRoot;
                }

                return createJoin(theTerminal, theRoot);
            }
        });
    }

    /**
     * Compares with the variables of getPath(), not of the path node. For example, pattern vars
     * {?s, ?t} against path vars {?s, ?o} leave {?t}, so a join is needed, while a pattern with
     * only {?s} needs none.
     */
    private static boolean isJoinNecessary(PathPlanNode thePathNode, PatternPathTerminal theTerminal) {
        return !Sets.difference(theTerminal.getPattern().getAllVars(), thePathNode.getPath().getAllVars()).isEmpty();
    }
}
