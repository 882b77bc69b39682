/*
 * Loads index metadata: the path-based default read opens the file as a stream and passes it to
 * the stream read that each implementation supplies.
 */
package com.selrobex.drasator.index.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IndexMetadataReader {

    static final Logger LOGGER = LoggerFactory.getLogger(IndexMetadataReader.class);

    /**
     * Read the metadata from the file.
     */
    default IndexMetadata read(Path theFile) throws IOException {
        // A missing file is not an error; it yields a new IndexMetadata with format version 1.
        if (!Files.exists(theFile)) {
            LOGGER.info("Index metadata file {} doesn't exist, creating new metadata", theFile.getFileName());
            return new IndexMetadata();
        }
        try (InputStream aStream = Files.newInputStream(theFile)) {
            return read(aStream);
        }
    }

    IndexMetadata read(InputStream theStream) throws IOException;
}
