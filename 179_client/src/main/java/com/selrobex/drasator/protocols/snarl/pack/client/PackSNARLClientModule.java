/*
 * Guice module that installs the pack protocol bindings and adds SNARLClusterAdminConnectionView
 * to the AdminConnectionView set. PackSNARLDriver accepts that set for its admin connections.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.protocols.snarl.pack.PackSNARLProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLClientModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
		install(new PackSNARLProtocolModule());

		// bind the cluster admin connection view
		Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(SNARLClusterAdminConnectionView.class);
	}
}
