/*
 * Guice module for reasoning. It installs the assisted factory for ReasonerGroup and binds
 * ReasoningLimit to the license-based limit. It also adds the reasoner connectable factory, as a
 * singleton, to the multibound set of ConnectableFactory.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class ReasoningModule extends AbstractDrasatorModule implements DrasatorModule {

	protected void configure() {
		install(new FactoryModuleBuilder()
				.build(ReasonerGroupFactory.class));

		// Every ReasonerGroup therefore receives the license limit in its metadata.
		bind(ReasoningLimit.class).to(ReasoningLicenseLimit.class);

		// add the reasoning connectable factory as an available connectable
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
				.addBinding()
				.to(ConnectableReasonerFactory.class)
					.in(Singleton.class);
	}
}
