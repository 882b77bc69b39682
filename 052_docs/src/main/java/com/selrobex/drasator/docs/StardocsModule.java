/*
 * Guice module that registers the document option class with the metadata properties and installs
 * the database module binding the document connectable factory. It reports itself enabled for
 * every configuration.
 */
package com.selrobex.drasator.docs;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.docs.db.StardocsDbModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;

public final class StardocsModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		MetaProperties.register(StardocsOptions.class);

		this.install(new StardocsDbModule());
	}

	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		return true;
	}

}
