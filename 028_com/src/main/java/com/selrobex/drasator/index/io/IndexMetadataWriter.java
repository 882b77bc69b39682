/*
 * Writes IndexMetadata; being Closeable, a writer can be scoped with try-with-resources.
 */
package com.selrobex.drasator.index.io;

import java.io.Closeable;
import java.io.IOException;

public interface IndexMetadataWriter extends Closeable {
    void write(IndexMetadata theMetadata) throws IOException;
}
