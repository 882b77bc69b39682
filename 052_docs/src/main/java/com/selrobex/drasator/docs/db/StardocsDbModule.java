/*
 * Adds the document connectable factory to Guice's set of ConnectableFactory bindings as a
 * singleton, so one factory instance serves every database.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.ConnectableFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class StardocsDbModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
				.addBinding()
                .to(StardocsConnectableFactory.class)
                .in(Singleton.class);
	}

}
