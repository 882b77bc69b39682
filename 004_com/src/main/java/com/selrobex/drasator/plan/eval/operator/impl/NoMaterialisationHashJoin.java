package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * Hashjoin that, instead of materialising the right argument into a regular hashtable, just uses
 * the OpBasedSolutionTable built from the right argument.
 */
final class NoMaterialisationHashJoin extends HashJoinOp {
    NoMaterialisationHashJoin(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final Expression theCondition, final int theJoinKey) {
        // The builder factory comes from the right operand, and buildHashTable builds the table
        // from that same operand instead of reading it into a regular hashtable first.
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition, theJoinKey, new int[0], OpBasedSolutionTable.getBuilderFactory(theRight));
    }

    @Override
    protected void buildHashTable() throws OperatorException {
        mHashtable = OpBasedSolutionTable.getBuilderFactory(getRightArg()).get().build();
    }
}
