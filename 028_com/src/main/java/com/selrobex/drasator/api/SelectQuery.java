/*
 * Narrows the ReadQuery and Query builder methods to return SelectQuery, so chained calls keep
 * this type, whose execute() yields a SelectQueryResult.
 */
package com.selrobex.drasator.api;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.SelectQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Defines the API for select type queries
 */
public interface SelectQuery extends ReadQuery<SelectQueryResult> {

	@Override
    SelectQuery dataset(Dataset dataset);

	@Override
	SelectQuery offset(long offset);

	/**
	 * The default limit() getter in ReadQuery reports NO_LIMIT (-1) unless it is overridden, so it
	 * need not reflect a limit set here.
	 */
	@Override
	SelectQuery limit(long limit);

	/**
	 * The default timeout() getter in Query returns NO_TIMEOUT (-1) unless an implementation
	 * overrides it to report the value set here.
	 */
	@Override
	SelectQuery timeout(long timeout);

	@Override
	SelectQuery reasoning(boolean enabled);

	@Override
	SelectQuery schema(String schema);

	@Override
	SelectQuery parameter(String name, Value value);

	@Override
	SelectQuery parameter(String name, int value);

	@Override
	SelectQuery parameter(String name, long value);

	@Override
	SelectQuery parameter(String name, float value);

	@Override
	SelectQuery parameter(String name, double value);

	@Override
	SelectQuery parameter(String name, short value);

	@Override
	SelectQuery parameter(String name, boolean value);

	@Override
	SelectQuery parameter(String name, byte value);

	@Override
	SelectQuery parameter(String name, String value);

	@Override
	SelectQuery parameter(String name, Date value);

	@Override
	SelectQuery parameter(String name, GregorianCalendar value);

	@Override
	SelectQuery parameter(String name, URI value);

	@Override
	SelectQuery parameter(String name, Object value);
}
