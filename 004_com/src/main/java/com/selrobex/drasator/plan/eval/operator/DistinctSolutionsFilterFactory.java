/*
 * Creates distinct-solution filters for a cancel hook; the no-argument create passes
 * CancelHook.NONE. of builds in-memory filters over a fresh table from the given builder factory,
 * wrapped to copy solutions when asked, and ignores the hook. empty yields Dummy filters.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface DistinctSolutionsFilterFactory {

	DistinctSolutionsFilter create(CancelHook theHook);

	default DistinctSolutionsFilter create() {
		return create(CancelHook.NONE);
	}

	static DistinctSolutionsFilterFactory of(final SolutionTable.SolutionTableBuilderFactory<?> theTableBuilderFactory, final boolean theCopysolutions) {
		return theHook -> new MemoryDistinctSolutionsFilter(((theCopysolutions)
		                                                     ? SolutionTables.copyingFactory(theTableBuilderFactory)
		                                                     : theTableBuilderFactory).get());
	}

	static DistinctSolutionsFilterFactory empty() {
		return theHook -> new DistinctSolutionsFilter.Dummy();
	}
}
