/*
 * Guice module that installs the BARC, SNARL admin and SNARL protocol modules and adds
 * SNARLProtocol to the set of server Protocols.
 */
package com.selrobex.drasator.protocols.snarl.server;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolModule;
import com.selrobex.drasator.protocols.snarl.admin.SNARLAdminModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLServerModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		install(new BarcModule());
		install(new SNARLAdminModule());
		install(new SNARLProtocolModule());
		// The set binding lets SNARLProtocol sit alongside other protocols contributed to the same
		// set.
		Multibinder.newSetBinder(binder(), Protocol.class).addBinding().to(SNARLProtocol.class);
	}
}
