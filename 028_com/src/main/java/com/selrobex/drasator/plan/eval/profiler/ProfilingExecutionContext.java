package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.google.common.collect.Maps;

/**
 * Profiling set-up of an execution context: every translated operator is wrapped in a ProfiledOperator, and all
 * of them are collected in one shared ProfilingResults. The built {@link ExecutionContext} is a final class, so
 * the profiler hooks into its builder ({@link ExecutionContext.Builder#operatorWrapper}); copies of the context
 * keep the hook, so operators from nested and reused plans report into the same profile.
 */
public class ProfilingExecutionContext {

	private final ProfilingResults mResults;

	public ProfilingExecutionContext(ProfilingResults theResults) {
		mResults = theResults;
	}

	/**
	 * Identity maps key plan nodes by reference, so nodes that are equal but distinct get separate
	 * entries.
	 */
	public ProfilingExecutionContext(RootProfilerData theRootProfilerData, QueryMetrics theMetrics) {
		this(new ProfilingResults(Maps.newIdentityHashMap(), Maps.newIdentityHashMap(),
													   theRootProfilerData, theMetrics));
	}

	public ProfilingResults getProfilingResults() {
		return mResults;
	}

	/**
	 * Sets the builder's contexts to profile their operators. Whatever mapProfiledOperator returns is the
	 * operator used in the plan.
	 */
	public ExecutionContext.Builder profile(ExecutionContext.Builder theBuilder) {
		return theBuilder.operatorWrapper(this::profiledOperator);
	}

	private Operator profiledOperator(PlanNode theNode, Operator theOperator) {
		return mResults.mapProfiledOperator(theNode, new ProfiledOperator(theOperator));
	}
}
