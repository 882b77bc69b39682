package com.selrobex.drasator.logging;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.logging.impl.RotatingLogModule;
import com.selrobex.drasator.logging.protobuf.ProtobufLogModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>A {@link DrasatorModule} which provides logging capabilities to drasator.</p>
 * 
 */
public final class LoggingModule extends AbstractDrasatorModule implements DrasatorModule {

	/**
	 * Each Multibinder call adds to a shared set; LogListener receives every LogProvider bound
	 * here. Each provider is a singleton per injector.
	 */
	@Override
	protected void configure() {
		// pull in the protocol buffer logging implementation
		install(new ProtobufLogModule());

		// use a rotating log
		install(new RotatingLogModule());

		// The new bindings for the listener and provider logging
		Multibinder.newSetBinder(binder(), KernelEventListener.class)
		           .addBinding().to(LogListener.class);

        // The built in log providers

        // AuditLogProvider
        Multibinder.newSetBinder(binder(), LogProvider.class)
                   .addBinding().to(AuditLog.AuditLogProvider.class).in(Singleton.class);

        // AccessLogProvider
        Multibinder.newSetBinder(binder(), LogProvider.class)
                   .addBinding().to(AccessLog.AccessLogProvider.class).in(Singleton.class);

        // SlowQueryLogProvider
        Multibinder.newSetBinder(binder(), LogProvider.class)
                   .addBinding().to(SlowQueryLog.Provider.class).in(Singleton.class);
        // Adds to the LogWriterFactory set that AbstractLogProvider indexes by key, where a
        // duplicate key fails construction.
        Multibinder.newSetBinder(binder(), LogWriterFactory.class)
                   .addBinding().to(SlowQueryLogWriter.Factory.class).in(Singleton.class);

    }
}
