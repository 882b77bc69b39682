/*
 * A Guice module that adds EntityResolutionHttpConnectionView to the multibound set of
 * ConnectionView bindings, so HTTP connections can be viewed as EntityResolutionConnection.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class EntityResolutionHTTPModule extends AbstractModule implements HttpClientModule {

	public  EntityResolutionHTTPModule( ) {
	}

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(EntityResolutionHttpConnectionView.class);
	}
}
