/*
 * Minus operator that passes MinusOp no key variables and an empty table builder factory, then
 * overrides buildSolutionTable so the right side is read through the right operator itself via
 * OpBasedSolutionTable.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

final class SkipLookupMinusOp extends MinusOp {

    SkipLookupMinusOp(ExecutionContext theIndex, Operator theLeft, Operator theRight) {
        super(theIndex, theLeft, theRight, new int[]{}, SolutionTables.emptyTableBuilderFactory());
    }

    @Override
    SolutionTable buildSolutionTable() {
        return new OpBasedSolutionTable(getRightArg());
    }

}
