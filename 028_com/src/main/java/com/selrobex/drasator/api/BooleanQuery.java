/*
 * Declares the query type that Connection.ask returns, whose result type is Boolean. Each
 * inherited fluent setter from ReadQuery is redeclared to return BooleanQuery, so a chain of calls
 * keeps this type.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A query over the database which returns a single boolean result.
 */
public interface BooleanQuery extends ReadQuery<Boolean> {

	@Override
	BooleanQuery dataset(Dataset theDataset);

	@Override
	BooleanQuery limit(long theLimit);

	@Override
	BooleanQuery offset(long theOffset);

	@Override
	BooleanQuery timeout(long theTimeout);

	@Override
	BooleanQuery reasoning(boolean theReasoning);

	@Override
	BooleanQuery schema(String theSchema);

	/**
	 * The parameter overloads bind a named query parameter from a value of a different Java type;
	 * Java picks the overload from the argument's static type at compile time.
	 */
	@Override
	BooleanQuery parameter(String theParameter, Value theValue);

	@Override
	BooleanQuery parameter(String theParameter, int theValue);

	@Override
	BooleanQuery parameter(String theParameter, long theValue);

	@Override
	BooleanQuery parameter(String theParameter, float theValue);

	@Override
	BooleanQuery parameter(String theParameter, double theValue);

	@Override
	BooleanQuery parameter(String theParameter, short theValue);

	@Override
	BooleanQuery parameter(String theParameter, boolean theValue);

	@Override
	BooleanQuery parameter(String theParameter, byte theValue);

	@Override
	BooleanQuery parameter(String theParameter, String theValue);

	@Override
	BooleanQuery parameter(String theParameter, Date theValue);

	@Override
	BooleanQuery parameter(String theParameter, GregorianCalendar theValue);

	@Override
	BooleanQuery parameter(String theParameter, URI theValue);

	/**
	 * Catch-all for argument types that have no more specific overload.
	 */
	@Override
	BooleanQuery parameter(String theParameter, Object theValue);
}
