package com.selrobex.drasator.spatial;

/**
 * <p>Exception type to indicate errors in the geospatial index</p>
 *
 */
public final class GeoException extends Exception {

    /**
     * Constructor
     */
    public GeoException(final Throwable theCause) {
        // Only a cause is kept, so the message comes from the wrapped failure.
        super(theCause);
    }
}
