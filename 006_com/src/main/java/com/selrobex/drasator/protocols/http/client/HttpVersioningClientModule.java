/*
 * Adds HttpVersioningConnectionView to the Guice multibound set of ConnectionView, so that set
 * includes a versioning view of HTTP connections.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class HttpVersioningClientModule extends AbstractModule implements HttpClientModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
		           .addBinding().to(HttpVersioningConnectionView.class);
	}
}
