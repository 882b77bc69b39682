/*
 * Mutable GraphQL query that records a query string, schema name, reasoning flag and named
 * variable values, then passes itself to a GraphQLExecutor to be run or explained. Every setter
 * changes this object and returns it, so calls chain, and execute() and explain() send whatever
 * state exists at the moment of the call. Parameter values are kept as plain Java objects in one
 * map that variables() serves, not parameters().
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import graphql.ExecutionResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;

public class GraphQLQueryImpl implements GraphQLQuery {
	protected final GraphQLExecutor mConn;
	protected final String mQuery;
	/**
	 * Variable values keyed by name; setting an existing name again replaces the earlier value,
	 * and as a HashMap it keeps a null value as is.
	 */
	protected final Map<String, Object> mBindings = Maps.newHashMap();
	protected boolean mReasoning = false;
	/**
	 * Stays null until schema(String) is called.
	 */
	protected String mSchema;

	public GraphQLQueryImpl(GraphQLExecutor theConnection, String theQueryStr) {
		this.mQuery = theQueryStr;
		this.mConn = theConnection;
	}

	public String queryString() {
		return mQuery;
	}

	@Override
	public GraphQLQuery schema(String schema) {
		this.mSchema = schema;
		return this;
	}

	public String schema() {
		return mSchema;
	}

	/**
	 * Always throws, so the dataset cannot be changed through this query.
	 */
	public GraphQLQuery dataset(Dataset dataset) {
		throw new UnsupportedOperationException("GraphQL dataset cannot be modified");
	}

	public ExecutionResult execute() throws DrasatorException {
		return mConn.execute(this);
	}

	public String explain() throws DrasatorException {
		return mConn.explain(this);
	}

	public GraphQLQuery reasoning(boolean reason) {
		this.mReasoning = reason;
		return this;
	}

	public boolean isReasoningEnabled() {
		return mReasoning;
	}

	/**
	 * Always empty, because values from parameter(...) go into mBindings and are seen only through
	 * variables().
	 */
	public Map<String, Value> parameters() {
		return ImmutableMap.of();
	}

	/**
	 * Returns the live map rather than a copy, so later parameter calls show up in a map obtained
	 * earlier, and changes made by callers reach this query.
	 */
	@Override
	public Map<String, Object> variables() {
		return this.mBindings;
	}

	@Override
	public GraphQLQuery parameter(String name, Value value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, int value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, long value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, float value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, double value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, short value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, boolean value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, byte value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, String value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, Date value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, GregorianCalendar value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, URI value) {
		mBindings.put(name, value);
		return this;
	}

	@Override
	public GraphQLQuery parameter(String name, Object value) {
		mBindings.put(name, value);
		return this;
	}
}
