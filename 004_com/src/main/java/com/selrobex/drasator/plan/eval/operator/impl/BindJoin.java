package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Collections;

/**
 * An implementation of bind join. The implementation is built on top of {@link HashJoinOp} but the hash table
 * is as follows:
 *
 * <ol>
 * <li>Keys are values for correlated variables on the right side of the join</li>
 * <li>Values are solutions with replaced variables based on keys.</li>
 * </ol>
 *
 */
class BindJoin extends HashJoinOp {

    /**
     * Right side kept as a plan node. It is evaluated through variable replacement, not as a
     * running operator.
     */
    private final PlanNode mRight;

    BindJoin(final ExecutionContext theExecutionContext,
                    final Operator theLeft,
                    final PlanNode theRight,
                    final boolean theOuter,
                    final Expression theCondition,
                    final int[] theJoinKeys) {
        // Right operator is an empty placeholder so the hash table is never filled from it. The
        // first join key is used as the hash key, so theJoinKeys must not be empty.
        super(theExecutionContext, theLeft,
              new IteratorOp(theExecutionContext, Collections.emptyList(), theRight.getAllVars(), SortType.UNSORTED,
                             false), theOuter, theCondition, theJoinKeys[0], theJoinKeys, SolutionTables.emptyTableBuilderFactory());

        mRight = theRight;
    }

    @Override
    protected void buildHashTable() throws OperatorException {
        // Replaces the normal build step. The table derives right-side solutions from mRight using
        // the join key values.
        mHashtable = new VariableReplacementSolutionTable(mRight, mExecutionContext, mHashIndexes);
    }

    @Override
    public String toString() {
        return "BindJoin";
    }
}
