/*
 * Mutable holder of the settings for running one GraphQL query: schema, result limit, timeout,
 * memory limit and the graphs to query, where each setter returns this so calls can be chained.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.ContextSets;
import com.drasator.stark.IRI;

import graphql.schema.GraphQLSchema;

import java.util.Collection;

public class GraphQLExecutionContext {

	private GraphQLSchema schema;
	/**
	 * The numeric limits start at -1 and the dataset at ContextSets.LOCAL until a setter replaces
	 * them; setters store any value without checks.
	 */
	private long resultLimit = -1;
	private long timeout = -1;
	private long memoryLimit = -1;
	private Collection<IRI> dataset = ContextSets.LOCAL;

	public GraphQLSchema getSchema() {
		return schema;
	}

	public GraphQLExecutionContext schema(GraphQLSchema theSchema) {
		schema = theSchema;
		return this;
	}

	public long getResultLimit() {
		return resultLimit;
	}

	public GraphQLExecutionContext resultLimit(long theResultLimit) {
		resultLimit = theResultLimit;
		return this;
	}

	public long getMemoryLimit() {
		return memoryLimit;
	}

	public GraphQLExecutionContext memoryLimit(long theMemoryLimit) {
		memoryLimit = theMemoryLimit;
		return this;
	}

	public long getTimeout() {
		return timeout;
	}

	public GraphQLExecutionContext timeout(long theTimeout) {
		timeout = theTimeout;
		return this;
	}

	public Collection<IRI> getDataset() {
		return dataset;
	}

	public GraphQLExecutionContext dataset(Collection<IRI> theDataset) {
		dataset = theDataset;
		return this;
	}
}
