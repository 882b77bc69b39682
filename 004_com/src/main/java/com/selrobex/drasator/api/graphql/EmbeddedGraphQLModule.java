/*
 * Registers a view that turns a kernel database connection into a GraphQL connection. Guice adds
 * GraphQLConnectionView to the set of ConnectionView bindings. canView decides which connections
 * and view types are accepted, and as() builds each new connection with the schema manager that
 * the injected schema store holds for that database's name.
 */
package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.graphql.GraphQLSchemaStore;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>GuiceModule for enabling the {@link EmbeddedGraphQLConnection}.</p>
 *
 */
public final class EmbeddedGraphQLModule extends AbstractModule implements DrasatorModule {

    @Override
    protected void configure() {
        Multibinder
                .newSetBinder(binder(), ConnectionView.class)
                .addBinding()
                .to(GraphQLConnectionView.class);
    }

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        // Returns true for every configuration it is given.
        return true;
    }

    final static class GraphQLConnectionView implements ConnectionView<Connection, GraphQLConnection> {
        private final GraphQLSchemaStore mSchemaStore;

        @Inject
        public GraphQLConnectionView(GraphQLSchemaStore theSchemaStore) {
            mSchemaStore = theSchemaStore;
        }

        @Override
        public GraphQLConnection as(final Connection theConnection) {
            // This cast throws ClassCastException for any other connection type, so canView should
            // be checked before calling as.
            KernelDatabaseConnection aKernelConn = ((KernelDatabaseConnection)theConnection);
            return new EmbeddedGraphQLConnection(aKernelConn, mSchemaStore.getSchemaManager(aKernelConn.getName()));
        }

        @Override
        public boolean canView(final Connection theConnection, final Class<GraphQLConnection> theView) {
            // Accepts a request for GraphQLConnection or any supertype of it, but only on kernel
            // database connections.
            return KernelDatabaseConnection.class.isInstance(theConnection) &&
                    theView.isAssignableFrom(GraphQLConnection.class);
        }
    }
}
