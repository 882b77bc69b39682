/*
 * Makes DistinctSolutionsFilter instances. of() backs each filter with a
 * MemoryDistinctSolutionsFilter over a table obtained on every create call, wrapped with
 * copyingFactory when theCopysolutions is set; the tracker argument is not used. empty() returns
 * Dummy filters.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;

public interface DistinctSolutionsFilterFactory {

	DistinctSolutionsFilter create(OperationTracker theHook);

	default DistinctSolutionsFilter create() {
		return create(OperationTracker.DEFAULT);
	}

	static DistinctSolutionsFilterFactory of(SolutionTable.SolutionTableBuilderFactory<?> theTableBuilderFactory, boolean theCopysolutions) {
		return (theHook) -> new MemoryDistinctSolutionsFilter(
			(theCopysolutions
				? SolutionTables.copyingFactory(theTableBuilderFactory)
				:theTableBuilderFactory).get()
		);
	}

	static DistinctSolutionsFilterFactory empty() {
		return hook -> new DistinctSolutionsFilter.Dummy();
	}
}
