/*
 * Wraps a kernel database connection so GraphQL queries can run against it. A query built by
 * graphql() holds this object as its executor. execute and explain each open a fresh database
 * connection, look up the query's named schema in the schema manager, and pass both to the GraphQL
 * engine. The database connection is closed when the engine returns.
 */
package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.impl.GraphQLExecutor;
import com.selrobex.drasator.api.impl.GraphQLQueryImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.graphql.GraphQL;
import com.selrobex.drasator.graphql.GraphQLOptions;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLUtil;

import graphql.ExecutionResult;
import graphql.schema.GraphQLSchema;

/**
 * <p>Embedded access to the GraphQL specific operations on a Drasator Connection.</p>
 *
 * <p>For a given {@link KernelDatabaseConnection}, it can be accessed as follows:</p>
 * <pre>
 *  GraphQLConnection graphQLConn = aConn.as(GraphQLConnection.class);
 * </pre>
 */
 public final class EmbeddedGraphQLConnection extends DelegatingConnection implements GraphQLConnection, GraphQLExecutor {
        private final GraphQLSchemaManager mSchemaManager;

        public EmbeddedGraphQLConnection(final KernelDatabaseConnection theConnection, final GraphQLSchemaManager theSchemaManager) {
            super(theConnection);
            mSchemaManager = theSchemaManager;
        }

        @Override
        public GraphQLQuery graphql(String theQuery) throws DrasatorException {
            return new GraphQLQueryImpl(this, theQuery);
        }

        @Override
        public ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException {
            // The database connection is opened for this one call and closed by try-with-resources
            // even if the engine throws, so no connection outlives a single query.
            try (DatabaseConnection aConn = connect()) {
                return GraphQL.execute(theQuery.queryString(), theQuery.variables(), aConn, schema(theQuery), getDefaultLimit(), theQuery.timeout());
            }
        }

        @Override
        public String explain(GraphQLQuery theQuery) {
            try (DatabaseConnection aConn = connect()) {
                // Unlike execute, explain passes neither the default limit nor the query timeout,
                // and the formatter turns the engine's result into text.
                ExecutionResult aResult = GraphQL.explain(theQuery.queryString(), theQuery.variables(), aConn, schema(theQuery));

                return GraphQLUtil.formatExplainResult(aResult);
            }
        }

        /**
         * Reads the limit option from the admin view for this connection's database name, and
         * looks it up again on every execute call.
         */
        private long getDefaultLimit() {
            return admin().get(name(), GraphQLOptions.DEFAULT_LIMIT);
        }

        /**
         * A query with no schema name gives null, which goes to the engine as it is; a named
         * schema is fetched from the manager.
         */
        private GraphQLSchema schema(GraphQLQuery theQuery) {
            return theQuery.schema() == null ? null : mSchemaManager.getSchema(theQuery.schema());
        }

        public GraphQLSchemaManager schemas() {
            return mSchemaManager;
        }

        /**
         * The cast assumes the delegate passed to the constructor is still a
         * KernelDatabaseConnection, and the current reasoning flag is read each time a connection
         * is opened.
         */
        protected DatabaseConnection connect() {
            return ((KernelDatabaseConnection)getConnection()).connection(isReasoningEnabled(), true);
        }
    }
