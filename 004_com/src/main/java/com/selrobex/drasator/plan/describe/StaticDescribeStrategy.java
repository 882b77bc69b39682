/*
 * Returns one fixed graph for every describe call, whatever the index, active graph or value.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;

import org.openrdf.model.Model;
import org.openrdf.model.Value;

public final class StaticDescribeStrategy implements DescribeStrategy {

    private final Model mGraph;

    public StaticDescribeStrategy(Model theGraph) {
        // The unmodifiable form is stored, so callers that receive the shared graph cannot add to
        // it.
        this.mGraph = theGraph.unmodifiable();
    }

    @Override
    public String toString() {
        return "Describe-Static(" + mGraph + ")";
    }

    @Override
    public Model describe(IndexReader theIndex, long[] theActiveGraph, Value theValue) throws DrasatorException {
        return mGraph;
    }
}
