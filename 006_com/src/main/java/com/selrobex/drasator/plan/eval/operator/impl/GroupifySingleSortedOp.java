/*
 * Collapses each run of consecutive input solutions that share one value of mSortVar into a single
 * output solution carrying that value and the run's summed multiplicity. Each computeNext call
 * consumes exactly one run from the argument, peeking ahead so the first solution of the next run
 * stays unread. It relies on the argument being ordered by mSortVar, and it returns the same
 * reused mSoln object every time.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collection;

final class GroupifySingleSortedOp extends GroupifyAbstractOp {

    /**
     * Shared result object that each computeNext overwrites, so a caller that keeps a result must
     * copy it before asking for the next one.
     */
    private final Solution mSoln;

    protected GroupifySingleSortedOp(ExecutionContext theContext, Operator theArg, Collection<Integer> theVars) {
        super(theContext, theArg, theVars);

        mSoln = theContext.newSolution();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Operator aArg = getArg();
        Solution aSoln = getFirstSolution(aArg);
        if(aSoln == null) {
            return endOfData();
        }
        // Example: sort values 5, 5, 7 with multiplicities 2, 3, 1 give (5, multiplicity 5) on
        // this call and (7, multiplicity 1) on the next.
        long aSortedValue = aSoln.get(mSortVar);
        long aMultiplicity = aSoln.getMultiplicity();
        while(aArg.hasNext()) {
            // Peek rather than next, so a solution from a different run is not consumed and starts
            // the following call.
            aSoln = aArg.peek();
            if(aSoln.get(mSortVar) != aSortedValue) {
                break;
            }
            aArg.next();
            aMultiplicity += aSoln.getMultiplicity();
        }
        mSoln.set(mSortVar, aSortedValue);
        mSoln.setMultiplicity(aMultiplicity);
        return mSoln;
    }

    @Override
    public String toString() {
        return super.toString() + "(sorted single)";
    }
}
