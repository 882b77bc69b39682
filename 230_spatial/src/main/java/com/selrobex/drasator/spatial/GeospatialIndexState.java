package com.selrobex.drasator.spatial;

/**
 * State of the geospatial index with regard to keeping things in sync
 */
public enum GeospatialIndexState {
    /**
     * The geospatial index is known to be up to date (unless something comes in offline)
     */
    Clean,
    /**
     * The geospatial index is out of sync and needs to be re-built (or be synchronized in the background)
     */
    Dirty
}
