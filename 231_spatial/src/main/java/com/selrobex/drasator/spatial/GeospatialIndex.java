package com.selrobex.drasator.spatial;

import com.selrobex.drasator.metadata.Metadata;

import org.locationtech.spatial4j.context.SpatialContext;

/**
 * <p>A geospatial index</p>
 *
 */
public interface GeospatialIndex extends AutoCloseable {

    /**
     * {@inheritDoc}
     */
    @Override
    void close();

    /**
     * Open a connection to the index
     *
     * @return
     */
    GeospatialIndexConnection openConnection() throws GeoException;

    /**
     * Return the metadata instance.
     *
     * @return the metadata instance.
     */
    com.selrobex.drasator.metadata.Metadata getMetadata();

    /**
     * Set the metadata for this connection to the specified value.
     *
     * @param theMetadata The metadata to write.
     * @return true if the metadata is modified, false if there are no updates
     * @throws GeoException
     */
    boolean setMetadata(Metadata theMetadata) throws GeoException;

    /**
     * Return the spatial context for the index
     *
     * @return
     */
    SpatialContext getSpatialContext();

    /**
     * Get the number of features in the index
     *
     * @return
     */
    long numFeatures();
}
