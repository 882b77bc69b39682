/*
 * Guice module that adds the HTTP virtual-graph view to the shared set of AdminConnectionView
 * bindings.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class VirtualGraphHttpModule extends AbstractModule implements HttpClientModule {
    @Override
    protected void configure() {
        // Multibinder adds to the set, so views bound by other modules are kept rather than
        // replaced.
        Multibinder.newSetBinder(binder(), AdminConnectionView.class)
                   .addBinding().to(HttpVirtualGraphAdminConnectionView.class);
    }
}
