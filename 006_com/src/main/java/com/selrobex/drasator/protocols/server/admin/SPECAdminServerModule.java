/*
 * Adds AdminServerFunction to the Guice multibinder set of ServerFunction bindings, so it is
 * injected alongside any other server functions bound there.
 */
package com.selrobex.drasator.protocols.server.admin;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.multibindings.Multibinder;

public final class SPECAdminServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(AdminServerFunction.class);
	}
}
