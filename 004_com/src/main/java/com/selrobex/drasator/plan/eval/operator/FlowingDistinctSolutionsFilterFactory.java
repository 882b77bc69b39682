package com.selrobex.drasator.plan.eval.operator;

/**
 * A factory that manages flowing {@link DistinctSolutionsFilter}s across queries, e.g. sub-queries
 * within the group-by plan operation.
 */
public interface FlowingDistinctSolutionsFilterFactory extends DistinctSolutionsFilterFactory {

	/**
	 * Tells this factory to flow the contents of the given argument into the filter
	 * specifically provided by this factory for its `next` iteration.
	 */
	DistinctSolutionsFilter flowToNext(DistinctSolutionsFilter theFilter);

	/**
	 * Returns the factory that the next flow should use. FlowingAggregatedSolutionCopier calls it
	 * once after each completed copy.
	 */
	FlowingDistinctSolutionsFilterFactory nextFactory();
}
