/*
 * An RDF byte source whose get() also yields a file path, or throws IOException.
 */
package com.selrobex.common.rdf;

import com.drasator.stark.io.RDFByteSource;

import java.io.IOException;
import java.nio.file.Path;

public abstract class RDFFileSupplier extends RDFByteSource {
    public abstract Path get() throws IOException;
}
