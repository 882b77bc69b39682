/*
 * Adds HttpSearchConnectionView to the Guice multibound set of ConnectionView, so injectors that
 * install this module include it in that set.
 */
package com.selrobex.drasator.protocols.http.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SearchHttpClientModule extends AbstractModule implements HttpClientModule {
	
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
			.addBinding().to(HttpSearchConnectionView.class);
	}
	
}
