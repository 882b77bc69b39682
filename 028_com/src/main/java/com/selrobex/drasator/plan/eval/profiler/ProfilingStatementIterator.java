/*
 * Measures the time spent turning solution rows into statements. Each createStatement call runs
 * between start and stop of the results-encoding stopwatch in RootProfilerData, so that stopwatch
 * accumulates encoding time over the whole iteration. All other behaviour comes from the base
 * iterator.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.drasator.stark.Statement;

public class ProfilingStatementIterator extends OpBasedStatementIterator {
    private final RootProfilerData mProfilerData;

    public ProfilingStatementIterator(SolutionIterator<?> theOp,
                                      MappingDictionary theDict,
                                      PlanVarInfo theVarInfo,
                                      RootProfilerData theProfilerData) {
        super(theOp, theDict, theVarInfo, true);
        mProfilerData = theProfilerData;
    }

    @Override
    protected Statement createStatement(long theSubject,
                                        long thePredicate,
                                        long theObject,
                                        long theContext) {
        mProfilerData.startResultsEncoding();
        try {
            return super.createStatement(theSubject, thePredicate, theObject, theContext);
        }
        finally {
            mProfilerData.stopResultsEncoding();
        }
    }
}
