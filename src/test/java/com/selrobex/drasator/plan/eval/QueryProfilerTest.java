/*
 * Builds a profiling execution context over a plan of one singleton node, then checks the text
 * that ProfilingResultsRenderer makes from what the profile recorded. mRootData is handed both to
 * the ProfilingExecutionContext and to the ProfilingExecutionMonitor, so results counted by a
 * wrapped operator and failures reported to the monitor both show up in
 * mProfiling.getProfilingResults(). One test reads a wrapped operator to its end and closes it
 * before rendering. The other drives the monitor by hand in run order: preExecution,
 * executionStarted, then exceptionTriggered.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionContext;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionMonitor;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.plan.eval.profiler.RootProfilerData;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The query profiler on the built execution context: a context built for profiling wraps each translated
 * operator, counts what it returns, and the profile renders the counts over the plan; a failure while running is
 * part of the profile.
 */
public class QueryProfilerTest {

	/**
	 * This instance is shared by the profiling context and by every monitor that profilingContext
	 * creates, so both write into one profile.
	 */
	private final RootProfilerData mRootData = new RootProfilerData();

	private final ProfilingExecutionContext mProfiling = new ProfilingExecutionContext(mRootData,
	                                                                                   new QueryMetrics(Long.MAX_VALUE, QueryMemoryExceedsStrategy.SPILL_TO_DISK));

	/**
	 * The plan's only node; wrapOperator is called with it so that the counts attach to a node
	 * that the renderer finds in mPlan.
	 */
	private final PlanNode mNode = PlanNodes.singleton();

	private final Plan mPlan = Plan.create(mNode, QueryDataset.DEFAULT, PlanVarInfo.create(mNode));

	private ExecutionContext profilingContext() {
		// Each call builds a fresh context from a builder with null as its first argument, the
		// plan wrapped as a reuse result, and a solution factory of size 1 to match the one-value
		// solutions below. profile(...) is applied to the builder before build().
		return mProfiling.profile(ExecutionContext.builder(null, PlanReuseResult.of(mPlan), new ArraySolutionFactory().size(1))
		                                          .monitor(new ProfilingExecutionMonitor(null, mRootData)))
		                 .build();
	}

	/**
	 * Returns an operator over theCount one-variable solutions whose values run from 1 up, so 3
	 * gives 1, 2 and 3, with variable 0 declared as its only variable.
	 */
	private static Operator solutions(final int theCount) {
		final Solution[] aSolutions = new Solution[theCount];
		for (int i = 0; i < theCount; i++) {
			aSolutions[i] = new ArraySolutionFactory().newSolution(new long[] { i + 1 });
		}
		final List<Solution> aList = Arrays.asList(aSolutions);
		return new IteratorOp(CloseableIterator.toCloseable(aList.iterator()), ImmutableSet.of(0));
	}

	@Test
	public void profileCountsTheResultsOfEachTranslatedOperator() throws Exception {
		// The operator returned wraps the three-solution source so that what it returns is counted
		// for mNode.
		final Operator aOperator = profilingContext().wrapOperator(mNode, solutions(3));
		// Every solution is read before close, so the recorded count has to be the full 3.
		while (aOperator.hasNext()) {
			aOperator.next();
		}
		aOperator.close();

		final String aProfile = new ProfilingResultsRenderer().render(mProfiling.getProfilingResults(), mPlan);
		assertTrue(aProfile, aProfile.contains("results: 3"));
		// Nothing was thrown during the run, so the profile must carry no error line.
		assertFalse(aProfile, aProfile.contains("hit an error"));
	}

	@Test
	public void aFailureDuringExecutionIsPartOfTheProfile() {
		// This cast works because profilingContext installs a ProfilingExecutionMonitor on the
		// builder.
		final ProfilingExecutionMonitor aMonitor = (ProfilingExecutionMonitor) profilingContext().getMonitor();
		// These calls follow the order of a real run: before execution, start with an operator,
		// then the failure.
		aMonitor.preExecution();
		aMonitor.executionStarted(solutions(1));
		aMonitor.exceptionTriggered(new IllegalStateException("index closed"));

		final String aProfile = new ProfilingResultsRenderer().withAssertions(false).render(mProfiling.getProfilingResults(), mPlan);
		// The error line gives the exception's simple class name, a colon, and its message.
		assertTrue(aProfile, aProfile.contains("hit an error: IllegalStateException: index closed"));
	}
}
