/*
 * Guice module whose only configuration step installs PackSNARLProtocolModule, adding no bindings
 * of its own.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.selrobex.drasator.protocols.snarl.pack.PackSNARLProtocolModule;
import com.google.inject.AbstractModule;

public final class PackSNARLClientModule extends AbstractModule implements SNARLClientModule {
  @Override
  protected void configure() {
    install(new PackSNARLProtocolModule());
  }
}
