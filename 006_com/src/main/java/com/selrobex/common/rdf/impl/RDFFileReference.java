package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.google.common.base.Preconditions;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * An RDFFileSupplier which is supplied by an existing file.  This file is not deleted when finished.
 *
 */
public final class RDFFileReference implements RDFFileSupplier, StatementSource, InputSupplier<InputStream> {

    /**
     * The rdf file
     */
    private final File mFile;
    /**
     * The RDFFormat of the file
     */
    private final RDFFormat mFormat;
    /**
     * The context of the statements
     */
    private final Resource mContext;
    /**
     * The parser config to specify how the RDFFile should be parsed
     */
    private final ParserConfig mParserConfig;


    /**
     * Create a RDFFileSupplier for an existing file
     * @param theFile The file corresponding to the iteration
     * @param theFormat The RDFFormat of the file
     * @param theContext The desired context of the statements
     * @param theParserConfig The parser config to use
     */
    RDFFileReference(File theFile, RDFFormat theFormat, Resource theContext, ParserConfig theParserConfig) {
        // File, format and parser config must be non-null; only the context may be null.
        Preconditions.checkNotNull(theFile);
        Preconditions.checkNotNull(theFormat);
        Preconditions.checkNotNull(theParserConfig);

        mFile = theFile;
        mFormat = theFormat;
        mContext = theContext;
        mParserConfig = theParserConfig;
    }

    @Override
    public File get() {
        return mFile;
    }

    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public RDFFormat getFormat() {
        return mFormat;
    }

    @Override
    public StatementIteration<IOException> iteration() throws IOException {
        // The file is opened anew on each call, so this source can be iterated repeatedly.
        return StatementIterations.create(mFile, mFormat, mParserConfig, mContext);
    }

    /**
     * Nothing is held open between calls, and the file is left on disk.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public InputStream getInput() throws IOException {
        // The caller owns the returned stream and must close it.
        InputStream aStream = new FileInputStream(mFile);

        // Compressed formats are unwrapped here so the caller reads plain RDF; any other format
        // returns the raw file stream.
        RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(mFormat);
        if (aCompression != null) {
            boolean aDecompressed = false;
            try {
                aStream = aCompression.decompress(aStream);
                aDecompressed = true;
            }
            finally {
                if (!aDecompressed) {
                    aStream.close();
                }
            }
        }

        return aStream;
    }
}
