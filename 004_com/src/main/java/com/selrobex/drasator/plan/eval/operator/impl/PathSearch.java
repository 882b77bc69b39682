package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.LongFunction;

/**
 * The interface for interacting with path search results
 */
interface PathSearch extends LongFunction<PathInfo> {

    /**
     * A marker bnode
     */
    static final long MARKER = Long.MAX_VALUE;

    /**
     * Return an Iterator over input/output edges of the path search
     *
     * @return  an Iterator over all input/output edges of this search
     */
    Iterator<Solution> getEndEdges();

}
