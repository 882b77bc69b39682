/*
 * Guice module that adds HttpSearchConnectionView to the injected set of ConnectionView bindings.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * HTTP client module registering the SearchConnection view
 * </p>
 *
 */
public final class SearchHttpClientModule extends AbstractModule implements HttpClientModule {
	@Override
	protected void configure() {
        // A multibinder lets several modules add to the same set without replacing each other's
        // entries.
        final Multibinder<ConnectionView> aBinder = Multibinder.newSetBinder(binder(), ConnectionView.class);
        aBinder.addBinding().to(HttpSearchConnectionView.class);
	}
}
