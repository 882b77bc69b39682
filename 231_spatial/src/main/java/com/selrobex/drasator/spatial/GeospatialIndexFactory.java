package com.selrobex.drasator.spatial;

import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.util.function.Supplier;

/**
 * <p>An interface for opening an on-disk index</p>
 *
 */
public interface GeospatialIndexFactory {

    /**
     * Open a temporary on-disk index
     *
     * @param theSupplier a supplier of metadata
     * @return
     */
    GeospatialIndex open(Supplier<Metadata> theSupplier) throws GeoException;

    /**
     * Open an on-disk index in the given directory
     *
     * @param theDir
     * @param theSupplier a supplier of metadata
     * @return
     */
    GeospatialIndex open(File theDir, Supplier<Metadata> theSupplier) throws GeoException;
}
