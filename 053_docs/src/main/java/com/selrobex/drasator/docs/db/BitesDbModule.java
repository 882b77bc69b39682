package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.plan.eval.service.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the Bites (document store) connectable factory into the set of connectable factories, and the entity
 * extraction SPARQL service into the query services.
 */
public final class BitesDbModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
				.addBinding()
				.to(BitesConnectableFactory.class)
				.in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(EntityExtractorService.class).in(Singleton.class);
	}

}
