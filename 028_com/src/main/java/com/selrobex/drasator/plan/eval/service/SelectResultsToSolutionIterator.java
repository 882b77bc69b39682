/*
 * Adapts a parsed SELECT result to the engine's solution iterator. For each binding set,
 * populateSolution copies every bound value into the solution under the variable id that mVarInfo
 * gives for its name, using the execution context's mappings.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;

public class SelectResultsToSolutionIterator extends ResultsToSolutionIterator<BindingSet, SelectQueryResult> {

    public SelectResultsToSolutionIterator(ExecutionContext theExecutionContext, SelectQueryResult theResult, PlanVarInfo theVarInfo, Set<Integer> theVars) {
        super(theExecutionContext, theResult, theVarInfo, theVars);
    }

    @Override
    protected void populateSolution(Solution theSolution, BindingSet theSet) {
        for (String aBinding : theSet.variables()) {
            Value aValue = theSet.value(aBinding).orElse(null);
            // Unbound variables are skipped and leave their solution slot untouched.
            if (aValue != null) {
                theSolution.setValue(mVarInfo.getVarId(aBinding), aValue, mExecutionContext.getMappings());
            }
        }
    }

}
