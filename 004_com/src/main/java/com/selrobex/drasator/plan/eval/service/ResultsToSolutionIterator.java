/*
 * Adapts a SELECT result stream into the engine's solution iterator. Each binding set is copied
 * into one reused Solution, with variable names turned into ids through the plan's variable info
 * and values added to the context's mappings. Iteration ends when the result has no more rows, and
 * close releases both the tracking mark and the underlying result.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;

/**
 * Преобразует результаты sparql-запроса {@link SelectQueryResult} в {@link SolutionIterator}.
 */
public class ResultsToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution>, CloseableIterator<Solution> {
    private final ExecutionContext mExecutionContext;
    private final SelectQueryResult mResult;
    private final PlanVarInfo mVarInfo;
    /**
     * A single Solution reused for every row, so a caller must copy it before asking for the next
     * one.
     */
    private final Solution mSolution;
    public ResultsToSolutionIterator(ExecutionContext theExecutionContext, SelectQueryResult theResult, PlanVarInfo theVarInfo, Set<Integer> theVars) {
        mExecutionContext = theExecutionContext;
        mResult = theResult;
        mVarInfo = theVarInfo;
        mSolution = theExecutionContext.getSolutionFactory().variables(theVars).newSolution();

        // Paired with markReleased in close; an iterator that is never closed stays marked as
        // created.
        Disposables.markCreated(this);
    }
    @Override
    public void close() throws OperatorException {
        Disposables.markReleased(this);
        mResult.close();
    }
    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (mResult.hasNext()) {
                BindingSet aSet = mResult.next();
                // Clearing drops the previous row's bindings, so a variable missing from this row
                // stays unbound.
                mSolution.clear();
                for (String aBinding : aSet.variables()) {
                    Value aValue = aSet.value(aBinding).orElse(null);
                    // Unbound variables come back as empty Optionals and are skipped rather than
                    // set to null.
                    if (aValue != null) {
                        mSolution.set(mVarInfo.getVarId(aBinding),
                                mExecutionContext.getMappings().add(aValue));
                    }
                }
                return mSolution;
            }
        }
        catch (QueryExecutionFailure e) {
            // Query failures while reading rows surface as the engine's OperatorException.
            throw new OperatorException(e);
        }
        return endOfData();
    }
    @Override
    public SortType getSortType() {
        // Reports no ordering, so nothing downstream relies on row order.
        return SortType.UNSORTED;
    }
}
