package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;

import org.openrdf.model.Graph;
import org.openrdf.model.Value;

/**
 * <p>Base class for DescribeStrategy objects that do processing and then delegate back to another DescribeStrategy</p>
 *
 */
public class DelegatingDescribeStrategy implements DescribeStrategy {

	/**
	 * Subclasses call super.describe to get this delegate's graph and then add statements to it.
	 */
	private final DescribeStrategy mStrategy;

	public DelegatingDescribeStrategy(final DescribeStrategy theStrategy) {
		mStrategy = theStrategy;
	}

	@Override
	public Graph describe(final IndexReader theIndex, long[] theActiveGraph, final Value theResource) throws DrasatorException {
		// The arguments are passed through unchanged.
		return mStrategy.describe(theIndex, theActiveGraph, theResource);
	}
}
