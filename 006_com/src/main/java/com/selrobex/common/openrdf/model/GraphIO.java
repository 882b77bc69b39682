package com.selrobex.common.openrdf.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;

/**
 * Reads and writes {@link Graph}s in the RDF formats Rio knows.
 */
public final class GraphIO {

	private GraphIO() {
	}

	public static Graph readGraph(final InputStream theStream, final RDFFormat theFormat) throws IOException, RDFParseException {
		return readGraph(theStream, theFormat, "");
	}

	/**
	 * The graph in the stream, relative IRIs resolved against the base.
	 */
	public static Graph readGraph(final InputStream theStream, final RDFFormat theFormat, final String theBase) throws IOException, RDFParseException {
		return Rio.parse(theStream, theBase == null ? "" : theBase, theFormat);
	}

	public static Graph readGraph(final Reader theReader, final RDFFormat theFormat) throws IOException, RDFParseException {
		return Rio.parse(theReader, "", theFormat);
	}

	/**
	 * The graph in the file, its format taken from the file name and its IRI the base.
	 *
	 * @throws IOException if the file can't be read or its name names no known format
	 */
	public static Graph readGraph(final File theFile) throws IOException, RDFParseException {
		final RDFFormat aFormat = Rio.getParserFormatForFileName(theFile.getName())
		                             .orElseThrow(() -> new IOException("Unknown RDF format for file " + theFile));
		try (InputStream aStream = new FileInputStream(theFile)) {
			return readGraph(aStream, aFormat, theFile.toURI().toString());
		}
	}

	public static void writeGraph(final Iterable<Statement> theGraph, final Writer theWriter, final RDFFormat theFormat) throws IOException {
		try {
			Rio.write(theGraph, theWriter, theFormat);
		}
		catch (RDFHandlerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The graph written in the format.
	 */
	public static String toString(final Iterable<Statement> theGraph, final RDFFormat theFormat) {
		final StringWriter aWriter = new StringWriter();
		try {
			Rio.write(theGraph, aWriter, theFormat);
		}
		catch (RDFHandlerException e) {
			throw new IllegalStateException(e);
		}
		return aWriter.toString();
	}
}
