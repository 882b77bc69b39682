/*
 * Adds the SNARL virtual graph view to the multibound set of admin connection views, so it is
 * offered alongside any other bound views, and installs the shared SNARL virtual graph protocol
 * module.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.virtual.shared.SNARLVirtualGraphProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLVirtualGraphModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), AdminConnectionView.class)
		           .addBinding()
		           .to(SNARLVirtualGraphAdminConnectionView.class);
		
		install(new SNARLVirtualGraphProtocolModule());
	}
}
