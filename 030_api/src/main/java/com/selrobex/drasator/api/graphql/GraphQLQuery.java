/*
 * Describes a GraphQL query whose execution yields a graphql-java ExecutionResult. It narrows the
 * inherited fluent setters to return GraphQLQuery so calls chain, adds a named schema, and exposes
 * bound variables as a map.
 */
package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.api.Query;
import com.google.common.collect.ImmutableMap;

import graphql.ExecutionResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

public interface GraphQLQuery extends Query<ExecutionResult> {
	@Override
	GraphQLQuery dataset(Dataset dataset);

	@Override
	GraphQLQuery reasoning(boolean reasoning);

	GraphQLQuery schema(String schema);
	String schema();

	/**
	 * Defaults to an empty immutable map, so an implementation that does not override it reports
	 * no variables.
	 */
	default Map<String, Object> variables() {
		return ImmutableMap.of();
	}

	/**
	 * Each overload returns this query type so several bindings and settings can be chained in one
	 * expression.
	 */
	@Override
	GraphQLQuery parameter(String name, Value value);

	@Override
	GraphQLQuery parameter(String name, int value);

	@Override
	GraphQLQuery parameter(String name, long value);

	@Override
	GraphQLQuery parameter(String name, float value);

	@Override
	GraphQLQuery parameter(String name, double value);

	@Override
	GraphQLQuery parameter(String name, short value);

	@Override
	GraphQLQuery parameter(String name, boolean value);

	@Override
	GraphQLQuery parameter(String name, byte value);

	@Override
	GraphQLQuery parameter(String name, String value);

	@Override
	GraphQLQuery parameter(String name, Date value);

	@Override
	GraphQLQuery parameter(String name, GregorianCalendar value);

	@Override
	GraphQLQuery parameter(String name, URI value);

	@Override
	GraphQLQuery parameter(String name, Object value);
}
