/*
 * Guice module whose configure step registers the SerfOptions properties with MetaProperties.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;

public class SerfCliModule extends AbstractModule implements CLIModule {
	@Override
	protected void configure() {
		MetaProperties.register(SerfOptions.class);
	}
}
