/*
 * Pushes the features it parses into a GeospatialSink; closable as an AutoCloseable.
 */
package com.selrobex.drasator.spatial;

/**
 * A geospatial source.
 *
 */
public interface GeospatialSource extends AutoCloseable {

    void parse(GeospatialSink theSink) throws GeoException;
}
