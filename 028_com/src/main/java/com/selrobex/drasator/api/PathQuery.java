/*
 * Narrows the ReadQuery and Query builder methods to return PathQuery, so chained calls keep this
 * type and execute() yields a PathQueryResult.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Unlike the graph and select query types, schema(...) is not re-declared here, so calling it
 * returns Query<PathQueryResult> and ends a PathQuery chain.
 */
public interface PathQuery extends ReadQuery<PathQueryResult> {
	@Override
	PathQuery dataset(Dataset theDataset);

	@Override
	PathQuery offset(long theOffset);

	@Override
	PathQuery limit(long theLimit);

	@Override
	PathQuery timeout(long theTimeout);

	@Override
	PathQuery reasoning(boolean theReasoning);

	@Override
	PathQuery parameter(String theName, Value theValue);

	@Override
	PathQuery parameter(String theName, int theValue);

	@Override
	PathQuery parameter(String theName, long theValue);

	@Override
	PathQuery parameter(String theName, float theValue);

	@Override
	PathQuery parameter(String theName, double theValue);

	@Override
	PathQuery parameter(String theName, short theValue);

	@Override
	PathQuery parameter(String theName, boolean theValue);

	@Override
	PathQuery parameter(String theName, byte theValue);

	@Override
	PathQuery parameter(String theName, String theValue);

	@Override
	PathQuery parameter(String theName, Date theValue);

	@Override
	PathQuery parameter(String theName, GregorianCalendar theValue);

	@Override
	PathQuery parameter(String theName, URI theValue);

	/**
	 * This is the fallback for values that fit no typed overload, including boxed numbers, which
	 * match Object before unboxing is considered.
	 */
	@Override
	PathQuery parameter(String theName, Object theValue);
}
