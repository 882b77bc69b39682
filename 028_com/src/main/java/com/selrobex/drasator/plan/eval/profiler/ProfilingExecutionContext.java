package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.DelegatingExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.impl.DefaultTranslator;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer;
import com.google.common.collect.Maps;

import java.util.function.BiConsumer;

/**
 * Execution context that wraps every translated operator in a ProfiledOperator and collects all of
 * them in one shared ProfilingResults.
 */
public class ProfilingExecutionContext extends DelegatingExecutionContext implements ExecutionContext {

	private final ProfilingResults mResults;
	private final RootProfilerData mRootProfilerData;

	public ProfilingExecutionContext(ExecutionContext theExecContext, RootProfilerData theRootData, ProfilingResults theResults) {
		super(theExecContext);
		mRootProfilerData = theRootData;
		mResults = theResults;
	}

	/**
	 * Identity maps key plan nodes by reference, so nodes that are equal but distinct get separate
	 * entries.
	 */
	public ProfilingExecutionContext(ExecutionContext theExecContext, RootProfilerData theRootProfilerData) {
		this(theExecContext, theRootProfilerData, new ProfilingResults(Maps.newIdentityHashMap(), Maps.newIdentityHashMap(),
																	   theRootProfilerData, theExecContext.getQueryMetrics()));
	}

	void addDynamicMapping(PlanNode theFrom, PlanNode theTo) {
		mResults.addDynamicMapping(ProfilingResults.bypassHints(theFrom), theTo);
	}

	public ProfilingResults getProfilingResults() {
		return mResults;
	}

	@Override
	public Translator getTranslator() {
		// Every node the translator turns into an operator gets its own wrapper. Whatever
		// mapProfiledOperator returns is the operator used in the plan.
		return new DefaultTranslator((node, operator) -> {
			ProfiledOperator profiled = new ProfiledOperator(operator);
			return mResults.mapProfiledOperator(node, profiled);
		});
	}

	@Override
	public BiConsumer<PlanNode, PlanNode> getDynamicPlanPostProcessor() {
		return this::addDynamicMapping;
	}

	/**
	 * Copies and builders keep the same root data and results, so operators from reused plans
	 * report into the same profile.
	 */
	@Override
	public ExecutionContext copyFor(PlanReuseResult theReusedPlan) {
		return new ProfilingExecutionContext(mExecContext.copyFor(theReusedPlan), mRootProfilerData, mResults);
	}

	@Override
	public ProfilingContextBuilder toBuilder() {
		return new ProfilingContextBuilder(mExecContext.toBuilder(), mRootProfilerData, mResults);
	}

	@Override
	public OperatorConstantReplacer createConstantReplacer() {
		return new ProfilingConstantReplacer(getMappings());
	}

	@Override
	public void preexecute() {
		super.preexecute();
		mExecContext.getMonitor().executionProfile(mResults);
	}

	static class ProfilingConstantReplacer extends OperatorConstantReplacer {

		public ProfilingConstantReplacer(MappingDictionary theDictionary) {
			super(theDictionary);
		}

		/**
		 * Rewrites the inner operator first. If a replacement was produced, it is rewrapped with
		 * the old profiler data so the measurements taken so far carry over.
		 */
		public void visit(ProfiledOperator theOp) {
			theOp.getArg()
				 .accept(this);
			if (mOperator != null) {
				mOperator = new ProfiledOperator(mOperator, theOp.getProfilerData());
			} else {
				defaultVisit(theOp);
			}
		}
	}

	private static final class ProfilingContextBuilder extends DelegatingExecutionContext.DelegatingBuilder {
		private final RootProfilerData mRootProfilerData;
		private final ProfilingResults mResults;

		public ProfilingContextBuilder(ExecutionContext.Builder theBaseBuilder, RootProfilerData theRootProfilerData,
									   ProfilingResults theResults) {
			super(theBaseBuilder);
			mRootProfilerData = theRootProfilerData;
			mResults = theResults;
		}

		@Override
		public ProfilingExecutionContext build() {
			return new ProfilingExecutionContext(super.build(), mRootProfilerData, mResults);
		}
	}

}
