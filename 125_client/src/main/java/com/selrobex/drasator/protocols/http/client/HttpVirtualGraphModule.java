/*
 * Contributes the HTTP virtual graph admin connection view to Guice's injected set of admin
 * connection views.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class HttpVirtualGraphModule extends AbstractModule implements HttpClientModule {
  @Override
  protected void configure() {
    // Multibinder adds to a shared Set<AdminConnectionView> that other modules can also extend,
    // rather than replacing it.
    Multibinder.newSetBinder(binder(), AdminConnectionView.class)
      .addBinding().to(HttpVirtualGraphAdminConnectionView.class);
  }
}
