/*
 * Wires the logging feature into injection: LogListener joins the kernel event listeners, and
 * three log providers plus the slow query writer factory join the multibound sets that LogListener
 * and AbstractLogProvider receive.
 */
package com.selrobex.drasator.logging;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.logging.impl.RotatingLogModule;
import com.selrobex.drasator.logging.protobuf.ProtobufLogModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module for adding logging providers
 *
 */
public final class LoggingModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        install(new ProtobufLogModule());
        install(new RotatingLogModule());

        Multibinder.newSetBinder(binder(), KernelEventListener.class).addBinding().to(LogListener.class);

        // Each newSetBinder call for the same type contributes to one shared set, so these lines
        // add entries rather than replace earlier ones.
        Multibinder.newSetBinder(binder(), LogProvider.class).addBinding().to(AuditLog.AuditLogProvider.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), LogProvider.class).addBinding().to(AccessLog.AccessLogProvider.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), LogProvider.class).addBinding().to(SlowQueryLog.Provider.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), LogWriterFactory.class).addBinding().to(SlowQueryLogWriter.Factory.class).in(Singleton.class);
    }
}
