package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;

/**
 * <p>
 * Module installing the ICV routes for the HTTP protocol
 * </p>
 *
 *
 */
public final class ICVHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {
	/**
	 * Adds the ICV HTTP routes to the server through this module.
	 */
	@Override
	protected void configure() {
		install(new ICVHttpRoutes());
	}
}
