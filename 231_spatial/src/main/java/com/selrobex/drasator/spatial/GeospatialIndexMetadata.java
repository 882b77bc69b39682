package com.selrobex.drasator.spatial;

import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * <p>Geospatial index metadata management utilities</p>
 *
 */
public final class GeospatialIndexMetadata {

    /**
     * The name of the {@link Metadata} stored for the index.
     */
    private static final String INDEX_METADATA = "geospatial.metadata";

    /**
     * Holder of static helpers; the constructor throws so no instance is ever made.
     */
    private GeospatialIndexMetadata() {
        throw new AssertionError();
    }

    /**
     * Read the metadata for the index
     *
     * @param theDir
     * @return
     * @throws IOException
     */
    public static Metadata read(final Path theDir) throws IOException {

        Path aFile = theDir.resolve(INDEX_METADATA);

        // A directory without the file reads as empty metadata rather than an error, so a fresh
        // index can be opened.
        if (!Files.exists(aFile)) {
            return Metadata.create();
        }

        return MetadataIO.read(aFile);
    }

    /**
     * Write the metadata for the index
     *
     * @throws IOException
     */
    public static void write(final File theDir, final Metadata theMeta) throws IOException {
        // Must resolve the same file name that read looks for, or written metadata would never be
        // read back.
        MetadataIO.write(theMeta, theDir.toPath().resolve(INDEX_METADATA));
    }
}
