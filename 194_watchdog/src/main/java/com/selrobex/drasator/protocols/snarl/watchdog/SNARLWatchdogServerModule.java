package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Provides server-level bindings for the communication protocol of collected usage and metrics data via the Watchdog module
 * </p>
 * 
 * @see WatchdogDBMSServerFunction
 */
public final class SNARLWatchdogServerModule extends AbstractDrasatorModule implements DrasatorModule {
       
    /**
     * {@inheritDoc}
     */
    @Override
	protected void configure() {
    	// <<Watchdog>> communication protocol
        Multibinder<ServerFunction> aSFBinder = Multibinder.newSetBinder(binder(), ServerFunction.class);
    	// Multibinder adds to a shared set, so server functions bound by other modules stay
    	// registered alongside this one.
    	aSFBinder.addBinding().to(WatchdogDBMSServerFunction.class);
    	
        // The codec joins a shared set in the same way, next to any codecs that other modules
        // bind.
        Multibinder<PacketDatatypeCodec> aDTBinder = Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class);
        aDTBinder.addBinding().to(WatchdogCodec.class);
	}
}
