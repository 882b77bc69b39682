/*
 * Runs a MinusOp with no join variables and an empty table-builder factory. Its solution table is
 * an OpBasedSolutionTable that wraps the right operand, so no table is built from it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

final class SkipLookupMinusOp extends MinusOp {

    /**
     * Create a new SkipLookupMinusOp
     *
     * @param theLeft  the left operand
     * @param theRight the right operand
     */
    SkipLookupMinusOp(final ExecutionContext theIndex, final Operator theLeft, final Operator theRight) {
        // The empty key array and empty builder factory apply because buildSolutionTable below is
        // overridden.
        super(theIndex, theLeft, theRight, new int[0], SolutionTables.emptyTableBuilderFactory());
    }

    @Override
    SolutionTable buildSolutionTable() {
        // Right-hand lookups go through the right operator itself.
        return new OpBasedSolutionTable(getRightArg());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight) {
        return new SkipLookupMinusOp(mExecutionContext, theLeft, theRight);
    }
}
