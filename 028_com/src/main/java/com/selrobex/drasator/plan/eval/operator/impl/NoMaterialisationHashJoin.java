package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * A simple optimized hashjoin that does not build an intermediate hashtable from the hash operator
 * but uses the builderfactory directly to build the table from the operator.
 * TODO: needs adjustment if hash argument is a hash intersection
 */
final class NoMaterialisationHashJoin extends HashJoinOp {

    NoMaterialisationHashJoin(final ExecutionContext theExecutionContext,
                              final Operator theLeft,
                              final Operator theRight,
                              final PlanNode theLeftNode,
                              boolean theOuter,
                              final Expression theCondition,
                              int theJoinKey) {
        // The builder factory comes from the right operand, the same one buildHashTable uses. No
        // extra key positions are passed.
        super(theExecutionContext, theLeft, theRight, false, theLeftNode, null, theOuter, theCondition, theJoinKey, new int[]{},
              OpBasedSolutionTable.getBuilderFactory(theRight));
    }

    @Override
    protected void buildHashTable() throws OperatorException {
        // skip the copying step and directly build the hashtable to skip a potentially expensive copy
        mHashtable = OpBasedSolutionTable.getBuilderFactory(getRightArg()).get().build();
    }

    @Override
    public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {
        // The copy has no left plan node. The outer flag, condition and join key carry over.
        return new NoMaterialisationHashJoin(mExecutionContext, theLeft, theRight, null, mIsOuter, mCondition, mJoinKey);
    }
}
