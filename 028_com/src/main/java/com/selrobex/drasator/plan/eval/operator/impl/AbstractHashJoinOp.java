package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * A base class for hash-join operators.  It stores the indexes of the variables that are used to hash the input.  Subclasses are expected to take advantage of this.
 */
abstract class AbstractHashJoinOp extends JoinOp {

    /**
     * the indexes of variables that are used to compute hash values.
     */
    protected final int[] mHashIndexes;

    /**
     * Builder for storing solution table.
     */
    protected final SolutionTable.SolutionTableBuilderFactory<?> mTableBuilderFactory;

    /**
     * Constructor
     * @param theLeft left argument
     * @param theRight right argument
     * @param theOuter indicates the join is outer join
     * @param theCondition expression to be applied (if any)
     * @param theCommonVars Hash vars
     * @param theBuilderFactory  A solution table builder factory;
     */
    protected AbstractHashJoinOp(ExecutionContext theExecContext, Operator theLeft, Operator theRight, boolean theOuter, Expression theCondition, int[] theCommonVars, SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        // mHashIndexes holds the caller's array itself, so the caller must not change it
        // afterwards.
        super(theExecContext, theLeft, theRight, theOuter, theCondition);
        mHashIndexes = theCommonVars;
        mTableBuilderFactory = theBuilderFactory;
    }

    /**
     * Constructor with an explicit sort type.
     */
    protected AbstractHashJoinOp(ExecutionContext theExecContext,
                                 Operator theLeft,
                                 Operator theRight,
                                 boolean theOuter,
                                 Expression theCondition,
                                 int[] theCommonVars,
                                 SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                                 SortType theSortType) {
        // Same as the other constructor, but the given sort type is passed to JoinOp.
        super(theExecContext, theLeft, theRight, theOuter, theCondition, theSortType);
        mHashIndexes = theCommonVars;
        mTableBuilderFactory = theBuilderFactory;
    }

}
