/*
 * Guice module for the server side that adds ICVServerFunction to the set of ServerFunction
 * bindings and installs the ICV protocol module shared with the client module.
 */
package com.selrobex.drasator.protocols.snarl.icv.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.icv.ICVSNARLProtocolModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The ICV SNARL protocol server module
 */
public final class ICVSNARLServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		// A set binder adds this handler beside the handlers that other modules register.
		Multibinder.newSetBinder(binder(), ServerFunction.class)
				   .addBinding().to(ICVServerFunction.class);

		install(new ICVSNARLProtocolModule());
	}
}
