/*
 * Runs one fixed CONSTRUCT query for each described resource, binding that resource to a
 * subclass-chosen variable. Subclasses supply the query text and variable name through the
 * constructor, and describe returns the query's statements as a stream.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;

import java.util.stream.Stream;

/**
 * <p>Implements a DESCRIBE strategy in a single SPARQL query contained as {@link #mConstructQuery} where the described resource
 * will be bound to the variable {@link #mDescribeVar} in the query.</p>
 *
 */
public abstract class SingleQueryDescribeStrategy implements DescribeStrategy {

	private final String mConstructQuery;
	private final String mDescribeVar;

	public SingleQueryDescribeStrategy(final String theConstructQuery, final String theDescribeVar) {
		mConstructQuery = theConstructQuery;
		mDescribeVar = theDescribeVar;
	}

	@Override
	public Stream<Statement> describe(final QueryFactory theFactory, final Dataset theDataset, final Resource theValue) {
		Preconditions.checkArgument(theValue != null, "The described value should not be null");

		// Default graphs are turned into named graphs so that a query written with graph ?g also
		// sees statements held in the default graphs.
		final Dataset aDataset = Datasets.builder()
		                                 .namedGraphs(Iterables.concat(theDataset.defaultGraphs(), theDataset.namedGraphs()))
		                                 .build();

		return theFactory.graph(mConstructQuery, "tag:drasator:api:")
		                 .dataset(aDataset)
		                 .parameter(mDescribeVar, theValue)
		                 .execute()
		                 .stream();

	}

	/**
	 * Equality depends only on the concrete class, so any two instances of the same subclass are
	 * equal and hash alike, regardless of their query strings.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null  && obj.getClass().equals(getClass());
	}

	@Override
	public String toString() {
		return "Describe(" + getName() + ")";
	}
}
