/*
 * Holds MIME type strings for RDF serializations, SPARQL result and query formats, and JSON and
 * multipart bodies. The private constructor throws, so the class is never instantiated.
 */
package com.selrobex.drasator.protocols.http;

public final class MimeConsts {
	
	/* RDF/XML MIME */
	public static final String MIME_RDFXML = "application/rdf+xml";
	
	/**
	 * Turtle has two names here, MIME_TURTLE1 and MIME_TURTLE2, so a check against only one of
	 * them misses the other.
	 */
	public static final String MIME_TURTLE1 = "application/x-turtle";
	
	public static final String MIME_TURTLE2 = "text/turtle";
	
	public static final String MIME_NTRIPLES = "text/plain";
	
	public static final String MIME_JSONLD = "application/ld+json";
	
	public static final String MIME_SPARQL_XML = "application/sparql-results+xml";
	
	public static final String MIME_SPARQL_JSON = "application/sparql-results+json";
	
	public static final String MIME_SPARQL_BINARY = "application/x-binary-rdf-results-table";
	
	public static final String MIME_SPARQL_BOOLEAN = "text/boolean";
	
	public static final String MIME_N3 = "text/n3";
	
	public static final String MIME_TRIG = "application/x-trig";
	
	public static final String MIME_TRIX = "application/trix";
	
	public static final String MIME_NQUADS = "text/x-nquads";
	
	public static final String MIME_JSON = "application/json";
	
	public static final String MIME_MULTIPART_MIXED = "multipart/mixed";
	
	/**
	 * MIME_TEXT and MIME_NTRIPLES share the value "text/plain", so a text/plain content type alone
	 * can't tell which one was meant.
	 */
	public static final String MIME_TEXT = "text/plain";
	
	public static final String MIME_SPARQL_QUERY = "application/sparql-query";
	
	private MimeConsts() {
		throw new AssertionError();
	}
}
