/*
 * Turns operator solutions into binding sets just as the base iteration does, but times each
 * conversion with the root profiler's results-encoding timer, so the time spent encoding results
 * shows up on its own in the profile.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.drasator.stark.query.BindingSet;

import java.util.List;

public class ProfilingBindingSetIterator extends OpBasedBindingSetIteration {

	private final RootProfilerData mProfilerData;

	public ProfilingBindingSetIterator(SolutionIterator<?> theOp, List<String> theBindingNames, MappingDictionary theDict, PlanVarInfo theVarInfo, RootProfilerData theProfilerData) {
		super(theOp, theBindingNames, theDict, theVarInfo);
		mProfilerData = theProfilerData;
	}

	@Override
	protected BindingSet asBindingSet(Solution theSolution) {
		// The finally block below stops this timer even when conversion throws, keeping start and
		// stop paired.
		mProfilerData.startResultsEncoding();
		try {
			return super.asBindingSet(theSolution);
		} finally {
			mProfilerData.stopResultsEncoding();
		}
	}
}
