/*
 * Runs or explains a GraphQL query object, so a query can hand its own execution to it.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.graphql.GraphQLQuery;

import graphql.ExecutionResult;

public interface GraphQLExecutor {
	ExecutionResult execute(GraphQLQuery query) throws DrasatorException;
	String explain(GraphQLQuery query);
}
