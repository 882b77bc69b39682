/*
 * Thin helpers that parse RDF into a Model, and serialize statements, with Rio in a format the
 * caller chooses. Reads pass an empty base IRI. The write methods turn Rio's handler exception
 * into IOException, while toString, which writes into memory, wraps it in IllegalStateException.
 */
package com.selrobex.common.openrdf.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;

/**
 * Reads and writes {@link Model}s in the RDF formats Rio knows.
 */
public final class ModelIO {

	private ModelIO() {
	}

	public static Model read(final InputStream theStream, final RDFFormat theFormat) throws IOException, RDFParseException {
		return Rio.parse(theStream, "", theFormat);
	}

	public static Model read(final Reader theReader, final RDFFormat theFormat) throws IOException, RDFParseException {
		return Rio.parse(theReader, "", theFormat);
	}

	public static void write(final Iterable<Statement> theModel, final Writer theWriter, final RDFFormat theFormat) throws IOException {
		try {
			Rio.write(theModel, theWriter, theFormat);
		}
		catch (RDFHandlerException e) {
			// The Rio exception is kept as the cause, so callers need to declare only IOException.
			throw new IOException(e);
		}
	}

	public static void write(final Iterable<Statement> theModel, final OutputStream theStream, final RDFFormat theFormat) throws IOException {
		try {
			Rio.write(theModel, theStream, theFormat);
		}
		catch (RDFHandlerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The model written in the format.
	 */
	public static String toString(final Iterable<Statement> theModel, final RDFFormat theFormat) {
		final StringWriter aWriter = new StringWriter();
		try {
			Rio.write(theModel, aWriter, theFormat);
		}
		catch (RDFHandlerException e) {
			// toString declares no checked exception, so a write failure is rethrown unchecked
			// with the Rio exception as its cause.
			throw new IllegalStateException(e);
		}
		return aWriter.toString();
	}
}
