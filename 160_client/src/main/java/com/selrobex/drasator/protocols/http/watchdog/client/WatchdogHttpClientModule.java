package com.selrobex.drasator.protocols.http.watchdog.client;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.protocols.http.client.HttpClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * A {@link com.google.inject.Module Guice Module} to use for configuring the watchdog bindings for HTTP clients.
 *
 */
public final class WatchdogHttpClientModule extends AbstractModule implements HttpClientModule {
  /**
   * {@inheritDoc}
   */
  @Override
  protected void configure() {
    // Registers the watchdog view in the set of connection views, so an HTTP connection can be
    // viewed as a WatchdogHttpConnection.
    Multibinder.newSetBinder(binder(), ConnectionView.class)
                .addBinding().to(WatchdogHttpConnection.WatchdogHttpConnectionView.class);
  }
}
