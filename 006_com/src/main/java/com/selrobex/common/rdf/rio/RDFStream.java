package com.selrobex.common.rdf.rio;

import java.io.Closeable;
import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p/>
 * A source of RDF data that can be parsed into an {@link RDFHandler}.
 *
 */
public interface RDFStream extends Closeable {
    /**
     * Parse the stream.
     */
    void parse(RDFHandler handler) throws IOException, RDFParseException, RDFHandlerException;

    /**
     * <p/>
     * The context/graph in which all data from this stream should be loaded.
     *
     * @return the context for triples loaded from this stream.
     */
    Resource getContext();

    /**
     * Returns if the stream has a context or not.
     *
     * @return true if the stream has a context.
     */
    boolean hasContext();

    /**
     * Return the name of the stream.  Usually the filename, or similar.
     *
     * @return the name of the stream.
     */
    String getName();

    /**
     * Number of bytes read so far from this stream.
     *
     * @return the number of bytes read.
     */
    long bytesRead();

    /**
     * Return the length of the stream.
     *
     * @return the length of stream in bytes.
     */
    long length();
}
