/*
 * Guice module that adds PackAdminConnectionView to the multibound set of AdminConnectionView
 * bindings, so the pack view is offered wherever that set is injected.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLAPIModule extends AbstractModule implements SNARLClientModule {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), AdminConnectionView.class)
				.addBinding().to(PackAdminConnectionView.class);
	}
}
