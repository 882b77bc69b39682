/*
 * Filters duplicate solutions by copying each one into a solution table builder and returning the
 * builder's add result. Reset and dispose forward to the builder, and dispose also records the
 * release with Disposables.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Disposables;

class MemoryDistinctSolutionsFilter implements DistinctSolutionsFilter {

    private final SolutionTable.SolutionTableBuilder mBuilder;

    MemoryDistinctSolutionsFilter(SolutionTable.SolutionTableBuilder theBuilder) {
        mBuilder = theBuilder;
        Disposables.markCreated(this);
    }

    @Override
    public boolean add(Solution theSolution) throws OperatorException {
        // A copy is handed over rather than the caller's instance, so later changes to the
        // caller's solution do not reach the builder.
        return mBuilder.add(theSolution.copy());
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        mBuilder.close();
    }

    @Override
    public void reset() {
        mBuilder.reset();
    }
}
