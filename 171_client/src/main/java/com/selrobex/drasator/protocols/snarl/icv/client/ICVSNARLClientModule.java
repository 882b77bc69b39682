/*
 * Guice module for the ICV client side. It adds ICVConnectionView to the multibound set of
 * ConnectionView implementations and installs the ICV protocol module.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.protocols.snarl.icv.ICVSNARLProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVSNARLClientModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class)
		           .addBinding()
		           .to(ICVConnectionView.class);

		install(new ICVSNARLProtocolModule());
	}
}
