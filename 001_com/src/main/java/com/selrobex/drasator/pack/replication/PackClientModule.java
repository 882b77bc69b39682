package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * An extension of the Guice {@code Module} to support pack specific extensions.
 */
public class PackClientModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        // Adds this view to the multibound set of AdminConnectionView, so an AdminConnection can
        // also be viewed as a PackAdminConnection.
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(PackAdminConnectionView.class);
    }
}
