/*
 * Server-side Guice module that adds the Pack server function to the server's ServerFunction set
 * and installs the shared Pack codec bindings. The Pack replication bindings come from the
 * PackModule base class.
 */
package com.selrobex.drasator.protocols.snarl.pack.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.protocols.snarl.pack.PackSNARLProtocolModule;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLServerModule extends PackModule implements DrasatorModule {

	@Override
	protected void configure() {

		Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding()
		           .to(PackServerFunction.class);

		install(new PackSNARLProtocolModule());
	}
}
