/*
 * Lists the media type strings used for RDF serializations, SPARQL results and queries, and plain
 * text, HTML, JSON and multipart bodies.
 */
package com.selrobex.drasator.protocols.http;

import com.drasator.stark.io.RDFFormats;

public final class MimeConsts {

    /**
     * Blocks instantiation: even a reflective call to this constructor throws AssertionError.
     */
    private MimeConsts() {
        throw new AssertionError();
    }

	public static final String MIME_RDFXML = "application/rdf+xml";

	/**
	 * Taken from RDFFormats when this class is initialized rather than written as a literal, so it
	 * is not a compile-time constant and is read from here at run time; the same holds for the N3,
	 * TriG and N-Quads types below.
	 */
	public static final String MIME_NTRIPLES = RDFFormats.NTRIPLES.defaultMimeType();

	public static final String MIME_JSONLD = "application/ld+json";
	
	public static final String MIME_TURTLE1 = "application/x-turtle";

	public static final String MIME_TURTLE2 = "text/turtle";
	
	public static final String MIME_SPARQL_XML = "application/sparql-results+xml";

	public static final String MIME_SPARQL_JSON = "application/sparql-results+json";

	public static final String MIME_SPARQL_BINARY = "application/x-binary-rdf-results-table";

	public static final String MIME_SPARQL_BOOLEAN = "text/boolean";

	public static final String MIME_N3 = RDFFormats.N3.defaultMimeType();

	public static final String MIME_TRIG = RDFFormats.TRIG.defaultMimeType();

	public static final String MIME_NQUADS = RDFFormats.NQUADS.defaultMimeType();

	public static final String MIME_JSON = "application/json";

	public static final String MIME_MULTIPART_MIXED = "multipart/mixed";

	public static final String MIME_TEXT = "text/plain";

	public static final String MIME_HTML = "text/html";

	public static final String MIME_SPARQL_QUERY = "application/sparql-query";

}
