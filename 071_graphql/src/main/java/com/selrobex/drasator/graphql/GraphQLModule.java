/*
 * Registers the GraphQL meta properties, binds the schema store interface to the index-backed
 * store, and adds the GraphQL connectable factory as a singleton to the set of connectable
 * factories.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public class GraphQLModule extends AbstractDrasatorModule {

	@Override
	protected void configure() {
		MetaProperties.register(GraphQLOptions.class);
		bind(GraphQLSchemaStore.class).to(GraphQLSchemaIndexStore.class);
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
		           .addBinding().to(GraphQLConnectable.GraphQLConnectableFactory.class)
		           .in(Singleton.class);
	}
}
