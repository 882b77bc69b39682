/*
 * Guice module that first installs each HttpClientModule found through ServiceLoaders, then adds
 * HttpDriver to the Driver set binding.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module that registers bindings for the HttpDriver to the Driver factory.</p>
 *
 */
public final class HttpClientDriverModule extends AbstractModule implements DriverModule {

	@Override
    protected void configure() {
        ServiceLoaders.instancesOf(HttpClientModule.class).forEach(this::install);

        // The Multibinder adds to a shared set, so other modules can add further Driver bindings
        // alongside HttpDriver.
        Multibinder.newSetBinder(binder(), Driver.class).addBinding().to(HttpDriver.class);
    }
}
