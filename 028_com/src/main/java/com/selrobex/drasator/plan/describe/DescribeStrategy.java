package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.Dataset;

import java.util.stream.Stream;

/**
 * <p>Implements a DESCRIBE strategy for a node.</p>
 *
 */
public interface DescribeStrategy {

	/**
	 * The name of this describe strategy
	 * @return the name of the strategy
	 */
	String getName();

	/**
	 * Return a stream of statements which describe the given <code>theValue</code> to the specified default and named graphs in <code>theDataset</code>.
	 *
     * @param queryFactory the factory used to create the queries
	 * @param theDataset the dataset to describe against
	 * @param theValue the value to describe
	 * @return the statements describing the value
	 */
	Stream<Statement> describe(QueryFactory queryFactory, Dataset theDataset, Resource theValue);

    /**
     * Each value is described independently and the streams are concatenated in argument order.
     * Statements shared by two values appear twice, and an empty array gives an empty stream.
     */
    default Stream<Statement> describe(QueryFactory queryFactory, Dataset theDataset, Resource... theValues) {
        return Stream.of(theValues).flatMap(v -> describe(queryFactory, theDataset, v));
    }
}
