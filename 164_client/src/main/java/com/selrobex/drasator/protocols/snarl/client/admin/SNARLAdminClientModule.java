/*
 * Wires admin clients into Guice: installs the admin protocol bindings and builds a factory whose
 * methods return AdminClientImpl instances typed as SNARLAdminClient.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.drasator.protocols.snarl.admin.SNARLAdminModule;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * Guice configuration module for admin clients
 *
 */
public final class SNARLAdminClientModule extends AbstractModule implements SNARLClientModule {

	@Override
    protected void configure() {
        install(new SNARLAdminModule());

        // Guice generates the SNARLAdminClientFactory implementation at injector creation; factory
        // arguments fill the implementation's assisted constructor parameters, and the other
        // parameters are injected.
        install(new FactoryModuleBuilder()
                .implement(SNARLAdminClient.class, AdminClientImpl.class)
                .build(SNARLAdminClientFactory.class));
    }
}
