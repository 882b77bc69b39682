/*
 * Re-declares the builder methods of ReadQuery and Query with GraphQuery as the return type, so a
 * chain such as limit(10).offset(20).reasoning(true) still ends on a GraphQuery whose execute()
 * yields a GraphQueryResult.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Defines the API for making graph types of {@link Query Queries}.
 *
 */
public interface GraphQuery extends ReadQuery<GraphQueryResult> {
	@Override
	GraphQuery dataset(Dataset theDataset);

	@Override
	GraphQuery limit(long theLimit);

	@Override
	GraphQuery offset(long theOffset);

	@Override
	GraphQuery timeout(long theTimeout);

	@Override
	GraphQuery reasoning(boolean theReasoning);

	@Override
	GraphQuery schema(String theSchema);

	@Override
	GraphQuery parameter(String theName, Value theValue);

	/**
	 * Overloads resolve at compile time: an int literal picks this one, and a byte needs a cast
	 * such as (byte) 5 to reach the byte overload.
	 */
	@Override
	GraphQuery parameter(String theName, int theValue);

	@Override
	GraphQuery parameter(String theName, long theValue);

	@Override
	GraphQuery parameter(String theName, float theValue);

	@Override
	GraphQuery parameter(String theName, double theValue);

	@Override
	GraphQuery parameter(String theName, short theValue);

	@Override
	GraphQuery parameter(String theName, boolean theValue);

	@Override
	GraphQuery parameter(String theName, byte theValue);

	@Override
	GraphQuery parameter(String theName, String theValue);

	@Override
	GraphQuery parameter(String theName, Date theValue);

	@Override
	GraphQuery parameter(String theName, GregorianCalendar theValue);

	@Override
	GraphQuery parameter(String theName, URI theValue);

	/**
	 * A boxed Integer argument lands here, not on the int overload, because Java first tries
	 * overloads that need no unboxing.
	 */
	@Override
	GraphQuery parameter(String theName, Object theValue);

}
