/*
 * Creates distinct-solution filters by delegating to a factory obtained from
 * LinkedSolutionLookupTable, with the copy flag set to false by the no-argument constructor.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;

public class MemoryDistinctSolutionsFilterFactory implements DistinctSolutionsFilterFactory {

    private final DistinctSolutionsFilterFactory mFilterFactory;

    public MemoryDistinctSolutionsFilterFactory() {
        this(false);
    }
    public MemoryDistinctSolutionsFilterFactory(boolean theCopySolutions) {
        mFilterFactory = LinkedSolutionLookupTable.distinctFilterFactory(theCopySolutions);
    }

    @Override
    public DistinctSolutionsFilter create(OperationTracker theTracker) {
        // The tracker argument is ignored, and each filter comes from the delegate's no-argument
        // create.
        return mFilterFactory.create();
    }
}
