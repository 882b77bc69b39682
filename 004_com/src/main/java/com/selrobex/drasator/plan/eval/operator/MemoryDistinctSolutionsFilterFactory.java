/*
 * Passes filter creation to a factory that LinkedSolutionLookupTable builds once, copying
 * solutions only when the constructor flag is true; the no-argument constructor does not copy.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;

/**
 * @see DistinctSolutionsFilter
 * @see DistinctSolutionsFilterFactory
 */
public class MemoryDistinctSolutionsFilterFactory implements DistinctSolutionsFilterFactory {

	private final DistinctSolutionsFilterFactory mFilterFactory;

	public MemoryDistinctSolutionsFilterFactory() {
		this(false);
	}

	public MemoryDistinctSolutionsFilterFactory(boolean theCopySolutions) {
		mFilterFactory = LinkedSolutionLookupTable.distinctFilterFactory(theCopySolutions);
	}

	@Override
	public DistinctSolutionsFilter create(CancelHook theHook) {
		// The given hook is dropped because the inner factory is called through its no-argument
		// create, which supplies CancelHook.NONE.
		return mFilterFactory.create();
	}
}
