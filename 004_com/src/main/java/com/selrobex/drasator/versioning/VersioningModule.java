/*
 * Guice module that wires versioning support: it registers VersioningOptions with MetaProperties,
 * binds the VersioningDbProvider interface to VersioningDbProviderImpl, and adds a singleton
 * ConnectableFactory and a singleton Service to shared multibound sets.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.plan.eval.service.Service;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds up all the functionality for versioning-related things
 */
public final class VersioningModule extends AbstractDrasatorModule implements DrasatorModule {

	protected void configure() {

		// Register VersioningOptions
		MetaProperties.register(VersioningOptions.class);

		// No scope is given here, so Guice makes a new instance per injection unless
		// VersioningDbProviderImpl carries its own scope annotation.
		bind(VersioningDbProvider.class).to(VersioningDbProviderImpl.class);

		// register a connectable factory for versioning enabled databases
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
			.addBinding()
			.to(ConnectableVersioningFactory.class)
			.in(Singleton.class);

		// Multibinder contributions from every module merge into one injected Set of Service, so
		// this adds to other modules' services rather than replacing them.
		Multibinder.newSetBinder(binder(), Service.class)
			.addBinding()
			.to(VersioningService.class)
			.in(Singleton.class);
	}
}
