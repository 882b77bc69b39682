package com.selrobex.drasator.protocols.snarl.virtual.server;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.virtual.shared.SNARLVirtualGraphProtocolModule;

/**
 * <p>
 * Guice module for configuring the server side of the SNARL virtual graph protocol.
 * </p>
 *
 */
public final class SNARLVirtualGraphServerModule extends AbstractDrasatorModule implements DrasatorModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		// This module binds nothing itself, so every server-side binding comes from the shared
		// protocol module installed here.
		install(new SNARLVirtualGraphProtocolModule());
	}
}
