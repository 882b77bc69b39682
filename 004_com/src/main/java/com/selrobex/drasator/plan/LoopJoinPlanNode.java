/*
 * Represents a loop join in a query plan. JoinPlanNodeImpl keeps all of the node's state: inputs,
 * filter, join key, outer type, cost, cardinality and variable sets. This class supplies only what
 * is specific to the loop join: its join type, copying, visitor dispatch, equality scope and sort
 * order.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

public class LoopJoinPlanNode extends JoinPlanNodeImpl {
    /**
     * Package-private, so these nodes are built from within the plan package; every argument goes
     * unchanged to the base constructor.
     */
    LoopJoinPlanNode(PlanNode theLeft, PlanNode theRight,
                     Expression theFilter,
                     int theTheJoinKey, OuterType theOuterType,
                     double theCost, Cardinality theCardinality,
                     ImmutableSet<Integer> theSubjVars,
                     ImmutableSet<Integer> thePredVars,
                     ImmutableSet<Integer> theObjVars,
                     ImmutableSet<Integer> theContextVars,
                     ImmutableSet<Integer> theAssuredVars,
                     ImmutableSet<Integer> theAllVars) {
        super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    /**
     * Copy constructor used by copy(); the base class decides which state is carried over.
     */
    LoopJoinPlanNode(final LoopJoinPlanNode theNode) {
        super(theNode);
    }

    @Override
    public JoinPlanNode copy() {
        return new LoopJoinPlanNode(this);
    }

    @Override
    public JoinType getJoinType() {
        return JoinType.Loop;
    }

    @Override
    protected String getJoinTypeAsString() {
        return "LoopJoin";
    }

    @Override
    public SortType getSortType() {
        //Since the iteration order always goes by the iteration order of the left node, it's the same
        return getLeft().getSortType();
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Returns true for any LoopJoinPlanNode, subclasses included, and false for other join node
     * types, even ones built over the same inputs.
     */
    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof LoopJoinPlanNode;
    }
}
