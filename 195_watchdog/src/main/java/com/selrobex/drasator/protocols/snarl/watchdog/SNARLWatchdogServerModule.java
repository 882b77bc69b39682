/*
 * Guice module that adds the watchdog's request handler and its packet codec to the shared sets of
 * ServerFunction and PacketCodec bindings.
 */
package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.barc.PacketCodec;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLWatchdogServerModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Set binders from different modules merge into one set, so this adds an entry instead of
		// replacing the bindings from other modules.
		Multibinder<ServerFunction> aServerBinder = Multibinder.newSetBinder(binder(), ServerFunction.class);
		aServerBinder.addBinding().to(WatchdogDBMSServerFunction.class);

		Multibinder<PacketCodec> aCodecBinder = Multibinder.newSetBinder(binder(), PacketCodec.class);
		aCodecBinder.addBinding().to(WatchdogCodec.class);
	}
}
