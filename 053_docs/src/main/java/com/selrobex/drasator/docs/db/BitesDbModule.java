package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.ConnectableFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the Bites (document store) connectable factory into the set of connectable factories.
 */
public final class BitesDbModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
				.addBinding()
				.to(BitesConnectableFactory.class)
				.in(Singleton.class);
	}

}
