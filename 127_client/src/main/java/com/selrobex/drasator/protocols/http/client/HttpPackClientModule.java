/*
 * Guice module that adds HttpClusterAdminConnectionView to the multibound set of
 * AdminConnectionView, so code injecting that set can turn HTTP admin connections into cluster
 * connections.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class HttpPackClientModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), AdminConnectionView.class)
                   .addBinding()
                   .to(HttpClusterAdminConnectionView.class);
    }
}
