/*
 * Adds VirtualGraphServerFunction to Guice's multibound set of ServerFunction implementations, so
 * code injecting that set receives it with any other bindings.
 */
package com.selrobex.drasator.protocols.spec.server.virtual;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.multibindings.Multibinder;

public final class VirtualGraphServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ServerFunction.class)
				.addBinding().to(VirtualGraphServerFunction.class);
	}
}
