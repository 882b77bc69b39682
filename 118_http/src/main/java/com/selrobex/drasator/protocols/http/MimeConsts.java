/*
 * Collects the protocol's MIME type strings as constants. Some are written as literals, and the
 * rest come from the default MIME type of Rio RDFFormat entries when the class initializes.
 */
package com.selrobex.drasator.protocols.http;

import org.openrdf.rio.RDFFormat;

/**
 * <p>Mime types that may be used by the protocol</p>
 */
public final class MimeConsts {

	private MimeConsts() {
		// Thrown so the class can't be instantiated even if the private constructor is reached by
		// reflection.
		throw new AssertionError();
	}

	/**
	 * Taken from the RDFFormat constant, so the string is whatever the Rio library on the
	 * classpath reports; the same holds for N3, TriG, TriX and N-Quads.
	 */
	public static final String MIME_NTRIPLES = RDFFormat.NTRIPLES.getDefaultMIMEType();

	public static final String MIME_JSONLD = "application/ld+json";

	public static final String MIME_SPARQL_XML = "application/sparql-results+xml";

	public static final String MIME_SPARQL_JSON = "application/sparql-results+json";

	public static final String MIME_SPARQL_BINARY = "application/x-binary-rdf-results-table";

	public static final String MIME_SPARQL_BOOLEAN = "text/boolean";

	public static final String MIME_RDFXML = "application/rdf+xml";

	public static final String MIME_N3 = RDFFormat.N3.getDefaultMIMEType();

	public static final String MIME_TRIG = RDFFormat.TRIG.getDefaultMIMEType();

	public static final String MIME_TRIX = RDFFormat.TRIX.getDefaultMIMEType();

	public static final String MIME_TURTLE1 = "application/x-turtle";

	public static final String MIME_TURTLE2 = "text/turtle";

	public static final String MIME_NQUADS = RDFFormat.NQUADS.getDefaultMIMEType();

	public static final String MIME_JSON = "application/json";

	public static final String MIME_MULTIPART_MIXED = "multipart/mixed";

	public static final String MIME_TEXT = "text/plain";

	public static final String MIME_HTML = "text/html";

	public static final String MIME_SPARQL_QUERY = "application/sparql-query";
}
