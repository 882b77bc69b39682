/*
 * Wires the Annex HTTP extension into Guice: it installs five route modules, then contributes two
 * response encoders and five server functions to shared sets that other modules can also fill.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Module for the HTTP extensions of the Annex framework. Provides {@link ServerFunction}s for the
 * {@link GraphService}, {@link SchemaService}, {@link SearchService}, {@link WebConsole} and {@link QueryPanelEndpoint}
 * </p>
 * 
 */
public final class AnnexModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        // Each installed route module's bindings become part of this module's configuration.
        install(new GraphServiceRoutes());
        install(new SchemaServiceRoutes());
        install(new SearchServiceRoutes());
        install(new WebConsoleRoutes());
        install(new QueryPanelRoutes());
        
        // Every newSetBinder call for the same type in one injector feeds one shared set, so
        // repeated calls add elements rather than replace them; iteration follows binding order,
        // putting AnnexErrorEncoder before QueryPanelEncoder among this module's entries.
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(AnnexErrorEncoder.class);
        Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(QueryPanelEncoder.class);

        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(GraphService.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(SchemaService.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(SearchService.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(WebConsole.class);
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(QueryPanelEndpoint.class);
    }
}
