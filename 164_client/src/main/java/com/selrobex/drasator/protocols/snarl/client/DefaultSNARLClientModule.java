package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.ProtocolConstants;
import com.selrobex.barc.client.BigPacketClientModule;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolModule;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.util.Modules;

/**
 * The default client module for snarl.  Installs the big packet client module overridden by the snarl protocol
 * module, and binds a {@link SNARLClientFactory} that creates {@link SNARLClientImpl} instances.
 */
public final class DefaultSNARLClientModule extends AbstractModule implements ProtocolConstants {

	protected void configure() {
		// Bindings in SNARLProtocolModule replace any with the same key in BigPacketClientModule.
		// Swapping the two would let the packet module's bindings win.
		install(Modules.override(new Module[] { new BigPacketClientModule() }).with(new Module[] { new SNARLProtocolModule() }));

		// Guice generates the SNARLClientFactory implementation, and each create call builds a new
		// SNARLClientImpl.
		install(new FactoryModuleBuilder().implement(SNARLClient.class, SNARLClientImpl.class).build(SNARLClientFactory.class));
	}
}
