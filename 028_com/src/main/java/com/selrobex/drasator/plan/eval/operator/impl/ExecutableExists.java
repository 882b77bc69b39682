/*
 * Evaluates an EXISTS filter by asking a prebuilt lookup table whether any of its rows is
 * compatible with the bindings of the solution being filtered, and returns that as a boolean. The
 * table is built once from the plan's node, variable info and dataset, and is released through
 * close, after which evaluate must not be called.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * A {@link Exists filter expression} implementation that stores a sub-plan for an evaluating the expression (instead of its string form).
 * <p>
 * It is {@link AutoCloseable closeable}.
 */
class ExecutableExists extends Exists implements AutoCloseable {

    /**
     * Whether this expression has been closed or not
     */
    private boolean mClosed = false;

    private final VariableReplacementSolutionTable mLookupTable;

    ExecutableExists(Plan thePlan, ExecutionContext theExecCxt, int[] theLookupVariables) {
        super(thePlan.getNode());

        mLookupTable = new VariableReplacementSolutionTable(thePlan.getNode(), thePlan.getVarInfo(), thePlan.getQueryDataset(), theExecCxt,
                                                                theLookupVariables);

        // Rewritings are applied only when some rewriting of the connection is not robust under
        // constant replacement; if all of them are robust, or there are none, false is passed.
        mLookupTable.applyRewritings(
                !theExecCxt.getConnection().getQueryRewritings().stream().allMatch(QueryRewriting::isRobustUnderConstantReplacement));
    }

    private ExecutableExists(VariableReplacementSolutionTable theTable) {
        super(theTable.getNode());
        mLookupTable = theTable;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution solution) {
        assert !mClosed;
        return ValueOrError.Boolean.of(!CloseableIterator.isEmpty(mLookupTable.compatibleWith(solution.getBindings())));
    }

    @Override
    public Exists copy() {
        // The copy shares this instance's lookup table instead of building a new one, but keeps
        // its own closed flag.
        return new ExecutableExists(mLookupTable);
    }

    @Override
    public void close() throws Exception {
        // The closed flag is set even when closing the table throws.
        try {
            mLookupTable.close();
        } finally {
            mClosed = true;
        }
    }

    boolean isClosed() {
        return mClosed;
    }
}
