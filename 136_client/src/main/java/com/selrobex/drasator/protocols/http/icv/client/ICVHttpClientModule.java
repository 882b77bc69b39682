/*
 * Adds ICVHttpConnectionView to the Guice set of ConnectionView bindings, so code that injects
 * that set can turn an HTTP connection into an ICV connection.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>the module for the HTTP-based ICV implementation</p>
 */
public final class ICVHttpClientModule extends AbstractModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		final Multibinder<ConnectionView> aViewBinder = Multibinder.newSetBinder(binder(), ConnectionView.class);
		aViewBinder.addBinding().to(ICVHttpConnectionView.class);
	}
}
