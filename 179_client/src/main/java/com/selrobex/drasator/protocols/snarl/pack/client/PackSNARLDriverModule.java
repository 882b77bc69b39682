/*
 * Registers PackSNARLDriver in the Driver set and binds the client factory to its implementation.
 * It also has Guice generate the admin client factory.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class PackSNARLDriverModule extends AbstractModule implements DriverModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), Driver.class).addBinding().to(PackSNARLDriver.class);

		bind(PackSNARLClientFactory.class).to(PackSNARLClientFactoryImpl.class);

		// The generated factory builds PackSNARLAdminClientImpl through its assisted constructor,
		// which takes the address and secure flag that the driver passes.
		install(new FactoryModuleBuilder().implement(PackAdminClient.class, PackSNARLAdminClientImpl.class).build(PackSNARLAdminClientFactory.class));
	}
}
