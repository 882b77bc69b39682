package com.selrobex.drasator.spatial;

/**
 * A geospatial sink.
 *
 */
@FunctionalInterface
public interface GeospatialSink {

    /**
     * Process the feature.
     * @param theFeature the feature.
     * @throws GeoException on exception.
     */
    void process(Feature theFeature) throws GeoException;
}
