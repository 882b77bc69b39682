/*
 * Registers ICVHttpConnectionView as another member of the Guice set of ConnectionView bindings,
 * so injecting that set also yields it.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.drasator.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVHttpClientModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding()
                   .to(ICVHttpConnectionView.class);
    }
}
