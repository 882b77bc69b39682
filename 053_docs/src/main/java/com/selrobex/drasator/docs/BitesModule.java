package com.selrobex.drasator.docs;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.docs.db.BitesDbModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;

/**
 * A Guice module that registers the Bites options and installs the Bites database bindings.
 */
public final class BitesModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Registering the options lets database metadata carry the docs settings that the factory
		// reads.
		MetaProperties.register(BitesOptions.class);
		install(new BitesDbModule());
	}

	@Override
	public boolean isEnabled(DrasatorConfiguration theConfiguration) {
		// Always enabled here; the factory itself returns no connectable on a community license.
		return true;
	}
}
