/*
 * Guice module that adds HttpCacheAdminConnectionView to the multibound set of
 * AdminConnectionView, so it is offered alongside any other views bound into that set.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class CacheHttpClientModule extends AbstractModule implements HttpClientModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpCacheAdminConnectionView.class);
	}
}
