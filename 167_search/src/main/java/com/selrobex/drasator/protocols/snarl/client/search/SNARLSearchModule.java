package com.selrobex.drasator.protocols.snarl.client.search;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Module for binding the SNARL search {@link ConnectionView} to the client
 * implementation
 * </p>
 *
 */
public final class SNARLSearchModule extends AbstractModule implements SNARLClientModule {
	@Override
	protected void configure() {
		// This adds to the shared set of ConnectionView bindings, so this view sits beside views
		// from other modules instead of replacing them.
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(SNARLSearchConnectionView.class);
	}
}
