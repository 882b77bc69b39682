/*
 * Guice module that adds HttpReasoningConnectionView to the multibound set of ConnectionView
 * implementations, so views bound by other modules stay alongside it rather than being replaced.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ReasoningHttpClientModule extends AbstractModule implements HttpClientModule {

    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(HttpReasoningConnectionView.class);
    }
}
