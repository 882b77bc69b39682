package com.selrobex.common.rdf.rio;

import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>
 * Interface which represents a stream containing RDF data.
 * </p>
 *
 */
public interface RDFStream extends Closeable {

	/**
	 * Parse the RDF data from the stream into the specified {@link RDFHandler}.
	 * 
	 * @param theHandler
	 *            The handler to parse the RDF data into.
	 * @throws IOException
	 *             If there was a problem reading the stream.
	 * @throws InvalidRDF
	 *             If there was a problem parsing the stream.
	 * @throws RDFHandlerException
	 *             If there was a problem handling the statements.
	 */
	void parse(RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException;

	/**
	 * @return the named graph associated with this stream, if any, or {@code null}
	 */
	Resource getContext();

	/**
	 * @return {@code true} if this stream is associated with one or more {@link #getContext() contexts}
	 */
	boolean hasContext();

	/**
	 * @return the name of this stream.
	 */
	String getName();

	/**
	 * @return The number of bytes which have been read by this stream.
	 */
	long bytesRead();

	/**
	 * @return the total number of bytes represented by this stream
	 */
	long length();

	/**
	 * A very rough estimate of triples in this stream. The actual count could be far off because of the compression.
	 */
	long estimatedCount();
}
