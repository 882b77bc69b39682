/*
 * Records the statistics format version in a "statistics.metadata" file in a directory. VERSION is
 * the metadata property holding that number, with 4 as its current value; the loader treats a
 * missing version or one below 4 as old format.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StatisticsMetadata implements MetaPropertyProvider {
    private static final String METADATA_FILE = "statistics.metadata";

    static final int CURRENT_VERSION = 4;

    public static final MetaProperty<Integer> VERSION =  MetaProperty.info("statistics.version", CURRENT_VERSION).readable().build();


    static Metadata read(File theDir) throws IOException {
        Path aFile = theDir.toPath().resolve(METADATA_FILE);
        // A missing file is read as empty metadata, which has no VERSION.
        if (!Files.exists(aFile))
            return Metadata.empty();

        return MetadataIO.read(aFile);
    }

    /**
     * Always writes CURRENT_VERSION to the directory's metadata file.
     */
    static void write(Path theDir) throws IOException {
        Metadata aMeta = Metadata.of(VERSION, CURRENT_VERSION);

        MetadataIO.write(aMeta, theDir.resolve(METADATA_FILE));
    }
}
