/*
 * Guice module that installs the bindings of SNARLAdminModule, then builds SNARLAdminClientFactory
 * with assisted injection. The factory's methods create AdminClientImpl instances and return them
 * as SNARLAdminClient.
 */
package com.selrobex.drasator.protocols.snarl.client.admin;

import com.selrobex.drasator.protocols.snarl.admin.SNARLAdminModule;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public final class SNARLAdminClientModule extends AbstractModule implements SNARLClientModule {

	@Override
	protected void configure() {
        install(new SNARLAdminModule());

        install(new FactoryModuleBuilder()
        	.implement(SNARLAdminClient.class, AdminClientImpl.class)
        	.build(SNARLAdminClientFactory.class));
	}
}
