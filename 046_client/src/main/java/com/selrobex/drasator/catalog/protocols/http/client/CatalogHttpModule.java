/*
 * Guice module that adds the HTTP catalog view to the set-bound AdminConnectionView collection, so
 * lookups over that set can turn an HTTP admin connection into a catalog one.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class CatalogHttpModule extends AbstractModule implements HttpClientModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpCatalogAdminConnectionView.class);
    }
}
