/*
 * Creates an empty temporary file on construction and deletes it on close, so try-with-resources
 * ties the file's life to one block; creation errors are rethrown unchecked.
 */
package com.selrobex.drasator.analytics.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFile implements AutoCloseable {

    private final Path file;

    public TempFile(final String thePrefix) {
        try {
            file = Files.createTempFile(thePrefix, "temp");
        } catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    public Path get() {
        return file;
    }

    @Override
    public void close() throws IOException {
        Files.delete(file);
    }
}
