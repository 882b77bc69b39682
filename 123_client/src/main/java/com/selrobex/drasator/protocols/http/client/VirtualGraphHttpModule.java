/*
 * Registers the HTTP client's virtual graph admin views with Guice. Each newSetBinder call for
 * AdminConnectionView refers to the same set binding, so both views end up in one injected Set.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class VirtualGraphHttpModule extends AbstractModule implements HttpClientModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpVirtualGraphAdminConnectionView.class);
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(HttpVirtualGraphAdminComputeView.class);
    }
}
