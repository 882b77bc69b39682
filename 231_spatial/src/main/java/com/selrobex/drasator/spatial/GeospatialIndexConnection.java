package com.selrobex.drasator.spatial;

import com.selrobex.common.base.CloseableIterator;

import java.util.Iterator;
import java.util.Optional;

import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;

/**
 * <p>A connection to a geospatial index</p>
 *
 */
public interface GeospatialIndexConnection extends AutoCloseable {

    /**
     * Close the connection
     *
     * @throws GeoException
     */
    @Override
    void close() throws GeoException;

    /**
     * Return the number of elements in the index
     *
     * @return
     * @throws GeoException
     */
    long size() throws GeoException;

    /**
     * Return the distance between from and to.
     *
     * @param theFrom
     * @param theTo
     * @return
     * @throws GeoException
     */
    double distance(Point theFrom, Point theTo) throws GeoException;

    /**
     * Iterate over all of the features within the given shape
     *
     * @param theShape
     * @return
     * @throws GeoException
     */
    CloseableIterator<Feature> within(Shape theShape) throws GeoException;

    /**
     * Return the number of shapes which are within the given shape
     *
     * @param theShape
     * @return
     * @throws GeoException
     */
    long withinSize(Shape theShape) throws GeoException;

    /**
     * Iterate over all of the features nearby a given point and with a given distance
     *
     * @param theCenter
     * @param theDistance
     * @return
     * @throws GeoException
     */
    CloseableIterator<Feature> nearby(Point theCenter, double theDistance) throws GeoException;

    /**
     * Return the number of shapes which are nearby a given point and with a maximum distance from it
     *
     * @param theCenter
     * @param theDistance
     * @return
     * @throws GeoException
     */
    long nearbySize(Point theCenter, double theDistance) throws GeoException;

    /**
     * Get the shape with the given identifier
     *
     * @param theId
     * @return
     * @throws GeoException
     */
    Optional<Feature> get(long theId) throws GeoException;

    /**
     * Add a feature to the index
     *
     * @param theFeature
     * @throws GeoException
     */
    void add(Feature theFeature) throws GeoException;

    /**
     * Add multiple features to the index
     *
     * @param theFeatures
     * @throws GeoException
     */
    void add(Iterable<Feature> theFeatures) throws GeoException;

    /**
     * Update an existing feature in the index
     *
     * @param theFeature
     * @throws GeoException
     */
    void update(Feature theFeature) throws GeoException;

    /**
     * Remove all of the features from the index
     *
     * @throws GeoException
     */
    void clear() throws GeoException;

    /**
     * Remove a feature from the index
     *
     * @param theFeature
     * @throws GeoException
     */
    void remove(Feature theFeature) throws GeoException;

    /**
     * Remove multiple features from the index
     *
     * @param theFeatures
     * @throws GeoException
     */
    void remove(Iterable<Feature> theFeatures) throws GeoException;

    /**
     * Begin a transaction
     *
     * @throws GeoException
     */
    void begin() throws GeoException;

    /**
     * Prepare the current write transaction
     *
     * @throws GeoException
     */
    void prepare() throws GeoException;

    /**
     * Commit the current write transaction
     *
     * @throws GeoException
     */
    void commit() throws GeoException;

    /**
     * Abort the current write transaction
     *
     * @throws GeoException
     */
    void rollback() throws GeoException;

    /**
     * Return an iterator over all of the entries in the index
     * @return
     * @throws GeoException
     */
    Iterator<Feature> iterator() throws GeoException;
}
