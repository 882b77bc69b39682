package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Collections;

/**
 * <p>A specialization of the {@link HashJoinOp Hash Join} that substitutes the variables from the "left side" of the operator into the
 * right side before evaluating the right side.</p>
 *
 * <p>The right operand of the underlying HashJoin is an empty placeholder; the hash table is instead built from the logical
 * representation of the right operand with the values bound from the left side.</p>
 */
class BindJoin extends HashJoinOp {

    /**
     * The right side of the Bind Join, evaluated with the bindings from the left side.
     */
    private final PlanNode mRight;

    /**
     * theJoinVars must be non-empty, because its first entry is used as the hash variable.
     */
    BindJoin(ExecutionContext theContext, Operator theLeft, PlanNode theRight, boolean theIsOuter, Expression theFilter, int[] theJoinVars) {
        // The right operand is an empty placeholder, and no table is built from its rows. The real
        // right side is kept as a plan node and bound per left solution.
        super(theContext,
              theLeft,
              new IteratorOp(theContext, Collections.emptyList(), theRight.getAllVars(), SortType.UNSORTED, false),
              theIsOuter,
              theFilter,
              theJoinVars[0],
              theJoinVars,
              SolutionTables.emptyTableBuilderFactory());

        mRight = theRight;
    }

    @Override
    protected void buildHashTable() throws OperatorException {
        // Replaces the usual hash table with one that substitutes the left-side values into mRight
        // before evaluating it.
        mHashtable = new VariableReplacementSolutionTable(mRight, mExecutionContext, mHashIndexes);
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight) {
        // since this is only used to treat the right as a plan node, this should never be called
        throw new IllegalStateException("Bind join nodes the logical representation of the right operand");
    }

    @Override
    public String toString() {
        return "BindJoin";
    }
}
