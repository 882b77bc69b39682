/*
 * Guice module for the client side that adds ICVConnectionView to the shared set of ConnectionView
 * bindings and installs the ICV protocol module that the server module also installs.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.protocols.snarl.icv.ICVSNARLProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * &lt;p&gt;Guice module for the SNARL ICV client implementation.&lt;/p&gt;
 */
public final class ICVSNARLClientModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {

		// A set binder adds to the views contributed by other modules instead of replacing them.
		Multibinder.newSetBinder(binder(), ConnectionView.class)
				   .addBinding()
				   .to(ICVConnectionView.class);

		install(new ICVSNARLProtocolModule());
	}
}
