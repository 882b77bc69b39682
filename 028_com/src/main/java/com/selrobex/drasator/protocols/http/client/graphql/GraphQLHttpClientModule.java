/*
 * Registers GraphQLHttpConnectionView as one more entry in the Guice multibound set of
 * ConnectionView, so that HTTP connections can be offered as GraphQL connections.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Access to GraphQL via the Http protocol
 *
 */
public final class GraphQLHttpClientModule extends AbstractModule implements HttpClientModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
				  .addBinding()
				  .to(GraphQLHttpConnectionView.class);
	}
}
