/*
 * Base decorator that passes every describe call to the wrapped strategy; subclasses call
 * super.describe to get the inner result and then change it.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;

import org.openrdf.model.Model;
import org.openrdf.model.Value;

public class DelegatingDescribeStrategy implements DescribeStrategy {
    private final DescribeStrategy mStrategy;

    public DelegatingDescribeStrategy(DescribeStrategy theStrategy) {
        mStrategy = theStrategy;
    }

    @Override
    public Model describe(IndexReader theIndex, long[] theActiveGraph, Value theValue) throws DrasatorException {
        // Returns the wrapped strategy's result unchanged.
        return mStrategy.describe(theIndex, theActiveGraph, theValue);
    }
}
