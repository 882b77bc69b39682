/*
 * Creates Lucene-backed geospatial indexes, either in memory or in a directory on disk. Each index
 * gets server options copied from the injected configuration, together with the caller's database
 * metadata supplier.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.search.waldo.LuceneUtils;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndex;
import com.selrobex.drasator.spatial.GeospatialIndexFactory;
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.store.RAMDirectory;

final class LuceneGeospatialIndexFactory implements GeospatialIndexFactory {

	private final DrasatorConfiguration mConfiguration;

    @Inject
    public LuceneGeospatialIndexFactory(DrasatorConfiguration theConfiguration) {
        super();
        mConfiguration = theConfiguration;
    }

    /**
     * Copies the two server options that the index reads, USE_JTS and WRITE_BUFFER_SIZE; its other
     * settings come from database metadata.
     */
    private Options getOptions() {
	    Options aOptions = Options.create();

	    aOptions.set(LuceneGeospatialIndex.USE_JTS, mConfiguration.get(LuceneGeospatialIndex.USE_JTS));
	    aOptions.set(GeospatialOptions.WRITE_BUFFER_SIZE, mConfiguration.get(GeospatialOptions.WRITE_BUFFER_SIZE));

    	return aOptions;
    }

    @Override
    public GeospatialIndex open(Supplier<Metadata> theMetadata) throws GeoException {
        // A RAM directory keeps nothing after close, and metadata changes are not written
        // anywhere.
        return new LuceneGeospatialIndex(new RAMDirectory(), getOptions(), theMetadata);
    }

    @Override
    public GeospatialIndex open(File theFile, Supplier<Metadata> theMetadata) throws GeoException {
        try {
          // The LUCENE_MMAP option in the database metadata decides how the on-disk directory is
          // opened.
          return new LuceneGeospatialIndex(
	          LuceneUtils.openDir(theFile.toPath(), theMetadata.get().get(DatabaseOptions.LUCENE_MMAP)),
                  getOptions(), theMetadata);
        } catch (IOException e) {
          throw new GeoException(e);
        }
    }    
}
