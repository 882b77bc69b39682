/*
 * Guice module that installs the Lucene spatial module, adds GeospatialConnectableFactory to the
 * set of connectable factories as a singleton, and registers GeospatialOptions with
 * MetaProperties. isEnabled returns true for any configuration, so each database's SPATIAL_ENABLED
 * option, checked in the factory, decides whether it gets a spatial index.
 */
package com.selrobex.drasator.spatial.db;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.selrobex.drasator.spatial.impl.LuceneSpatialModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Add geospatial capabilities to the server.</p>
 *
 */
public final class GeospatialModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {

		install(new LuceneSpatialModule());

		// register the spatial index factory
		Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(GeospatialConnectableFactory.class).in(Singleton.class);

		MetaProperties.register(GeospatialOptions.class);
	}

	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		return true;
	}
}
