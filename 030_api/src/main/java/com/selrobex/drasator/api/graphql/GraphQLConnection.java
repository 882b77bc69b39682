/*
 * Connection type that builds GraphQL queries from text and hands out a schema manager.
 */
package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;

public interface GraphQLConnection extends Connection {
	public GraphQLQuery graphql(String query);
	public GraphQLSchemaManager schemas();
}
