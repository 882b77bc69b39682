/*
 * Guice module that binds the geospatial index factory interface to the Lucene implementation, so
 * injecting GeospatialIndexFactory yields a LuceneGeospatialIndexFactory.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.drasator.spatial.GeospatialIndexFactory;
import com.google.inject.AbstractModule;

public final class LuceneSpatialModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(GeospatialIndexFactory.class).to(LuceneGeospatialIndexFactory.class);
	}

}
