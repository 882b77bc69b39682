package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Throwables;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * An rdf StatementSource backed by a file which may still be in the process of being produced.
 *
 */
public final class StreamStatementSource implements StatementSource, RDFFileSupplier, InputSupplier<InputStream> {

    /**
     * Where to find the file data
     */
    private final Future<File> mFile;

    /**
     * The context of the statements
     */
    private final Resource mContext;

    /**
     * The RDFFormat of the object
     */
    private final RDFFormat mFormat;

    /**
     * Whether to delete the backing file upon close
     */
    private final boolean mDeleteFileOnClose;

    /**
     * the parser config to use in all cases
     */
    private final ParserConfig mParserConfig;


    /**
     * Create a StreamStatementSource for a file
     * @param theFormat The RDFFormat of the file
     * @param theParserConfig The parser config to use
     * @param theFile The future providing the file
     * @param theContext The desired context of statements
     * @param theDeleteFileOnClose Whether to delete the backing file upon closing
     */
    public StreamStatementSource(RDFFormat theFormat, ParserConfig theParserConfig, Future<File> theFile, Resource theContext, boolean theDeleteFileOnClose) throws IOException {
        // The file may still be in production when this source is built; nothing blocks until the
        // file is first needed.
        mContext = theContext;
        mFile = theFile;
        mFormat = theFormat;
        mDeleteFileOnClose = theDeleteFileOnClose;
        mParserConfig = theParserConfig;
    }

    @Override
    public InputStream getInput() throws IOException {
        // Blocks until the file is ready, and the caller must close the returned stream. Unlike
        // RDFFileReference, compressed formats are not unwrapped here.
        return new FileInputStream(get());
    }

    @Override
    public RDFFormat getFormat() {
        return mFormat;
    }

    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public StatementIteration<IOException> iteration() throws IOException {
        try {
            // Waits for the file and then parses it. Each call reopens the file, so iteration can
            // be repeated.
            return new StreamStatementIteration(RDFStreams.forFile(mFile.get()).format(mFormat).config(mParserConfig).context(mContext).build());
        }
        catch (InterruptedException e) {
            // Interruption is reported as an IOException to fit the interface.
            throw new IOException(e);
        }
        catch (ExecutionException e) {
            // An IOException from the producing task is rethrown unwrapped; any other cause is
            // wrapped.
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e.getCause());
        }
    }

    @Override
    public void close() {
        // Stops a producer that has not finished, without interrupting it if it is already
        // running.
        if (!mFile.isDone()) {
            mFile.cancel(false);
        }

        try {
            File aFile = get();
            if (mDeleteFileOnClose) {
                // If deletion fails now, removal of the file is deferred until the JVM exits.
                if (!aFile.delete()) {
                    aFile.deleteOnExit();
                }
            }
        }
        catch (IOException e) {
            // the file could not be obtained, so there is nothing to delete
        }
        catch (CancellationException e) {
            // the producer was cancelled, so no file can be obtained here
        }

    }

    @Override
    public File get() throws IOException {
        try {
            // Blocks until the producing task completes.
            return mFile.get();
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        catch (ExecutionException e) {
            Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e.getCause());
        }
    }
}
