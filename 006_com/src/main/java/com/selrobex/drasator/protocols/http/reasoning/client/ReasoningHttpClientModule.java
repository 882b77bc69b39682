/*
 * A Guice module that adds the HTTP reasoning view to the multibound set of ConnectionView
 * bindings, which other modules can add to as well.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * A Guice module for reasoning client implementations
 */
public final class ReasoningHttpClientModule extends AbstractModule implements HttpClientModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(HttpReasoningConnectionView.class);
    }
}
