/*
 * Wraps the given graph once as an ImmutableGraph at construction and returns that same object
 * from every describe call, ignoring the index, the active graph and the value.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.openrdf.model.ImmutableGraph;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;

import org.openrdf.model.Graph;
import org.openrdf.model.Value;

/**
 * <p>A static describe strategy always returns the same graph, regardless of the resource being described.</p>
 *
 */
public final class StaticDescribeStrategy implements DescribeStrategy {

	private final ImmutableGraph mGraph;

	public StaticDescribeStrategy(final Graph theGraph) {
		mGraph = ImmutableGraph.of(theGraph);
	}

	@Override
	public String toString() {
		return "Describe-Static(" + mGraph + ")";
	}

	@Override
	public Graph describe(final IndexReader theIndex, long[] theActiveGraph, final Value theResource) throws DrasatorException {
		// The same object is returned on every call, so all callers share one graph.
		return mGraph;
	}
}
