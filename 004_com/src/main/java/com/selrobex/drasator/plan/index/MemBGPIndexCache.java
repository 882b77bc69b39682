/*
 * Makes AbstractBGPIndexCache store its indexes in memory by supplying a new MemDirectory each
 * time a directory is needed. The solution factory and variables are passed through unchanged.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.mem.MemDirectory;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Collection;

public final class MemBGPIndexCache extends AbstractBGPIndexCache {

    public MemBGPIndexCache(SolutionFactory<?> theSolutionFactory, Collection<Integer> theVariables) {
        super(theSolutionFactory, theVariables);
    }

    @Override
    protected Directory createDirectory() {
        return new MemDirectory();
    }
}
