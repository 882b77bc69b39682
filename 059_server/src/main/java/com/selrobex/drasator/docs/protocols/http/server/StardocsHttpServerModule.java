/*
 * Guice module that wires the document-store HTTP endpoints into the server. It installs the route
 * definitions and adds the exception encoder, the server function and the response body encoder to
 * the shared sets of those types.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ThrowableHttpEncoder;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class StardocsHttpServerModule extends AbstractModule implements DrasatorModule {

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        install(new StardocsRoutes());

        // Each newSetBinder call for the same type adds to one set shared across modules, so these
        // bindings join the ones other modules contribute.
        Multibinder.newSetBinder(binder(), ThrowableHttpEncoder.class)
                   .addBinding()
                   .to(StardocsExceptionHttpEncoder.class);

        Multibinder.newSetBinder(binder(), ServerFunction.class)
                   .addBinding()
                   .to(StardocsServerFunction.class);

        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
                   .addBinding()
                   .to(StardocsMessageResponseEncoder.class);
    }

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        // The module is on under every configuration.
        return true;
    }
}
