/*
 * Registers HttpStardocsConnectionView in Guice's multibound set of ConnectionView, so an
 * HttpConnection can be viewed as a document connection.
 */
package com.selrobex.drasator.protocols.http.docs.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class StardocsHttpClientModule extends AbstractModule implements HttpClientModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(HttpStardocsConnectionView.class);
    }
}
