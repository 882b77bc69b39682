/*
 * Lists media type strings for RDF serializations, SPARQL query, update and result formats,
 * mapping languages and general types such as JSON, CSV and plain text. The class is final and its
 * only constructor is private and throws AssertionError, so it cannot be subclassed or
 * instantiated, even through reflection.
 */
package com.selrobex.drasator.protocols.http;

public final class MimeConsts {
	
	public static final String MIME_RDFXML = "application/rdf+xml";
	/**
	 * Turtle, like TriG, N-Quads, N-Triples and TSV, has more than one string here, so matching a
	 * format by exact string needs every variant.
	 */
	public static final String MIME_TURTLE1 = "application/x-turtle";
	public static final String MIME_TURTLE2 = "text/turtle";
	public static final String MIME_NTRIPLES = "application/n-triples";
	/**
	 * Has the same value as MIME_TEXT, so mapping a "text/plain" type back to a constant cannot
	 * tell N-Triples from plain text.
	 */
	public static final String MIME_NTRIPLES_DEPRECATED = "text/plain";
	public static final String MIME_JSONLD = "application/ld+json";
	public static final String MIME_SPARQL_XML = "application/sparql-results+xml";
	public static final String MIME_SPARQL_JSON = "application/sparql-results+json";
	public static final String MIME_SPARQL_BINARY = "application/x-binary-rdf-results-table";
	public static final String MIME_SPARQL_BOOLEAN = "text/boolean";
	public static final String MIME_N3 = "text/n3";
	public static final String MIME_TRIG = "application/trig";
	public static final String MIME_TRIG_DEPRECATED = "application/x-trig";
	public static final String MIME_NQUADS = "application/n-quads";
	public static final String MIME_NQUADS_DEPRECATED = "text/x-nquads";

	public static final String MIME_BINARY = "application/x-binary-rdf";
	public static final String MIME_JSON = "application/json";
	public static final String MIME_MULTIPART_MIXED = "multipart/mixed";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_HTML = "text/html";
	public static final String MIME_SPARQL_QUERY = "application/sparql-query";
	public static final String MIME_SPARQL_UPDATE = "application/sparql-update";
	public static final String MIME_SPARQL_PLAN = "application/drasator-sparql-plan";
	public static final String MIME_CSV = "text/csv";
	public static final String MIME_TSV = "text/tsv";
	public static final String MIME_TSV2 = "text/tab-separated-values";
	public static final String MIME_R2RML = "application/mapping+r2rml";
	public static final String MIME_SMS1 = "application/mapping+sms1";
	public static final String MIME_SMS2 = "application/mapping+sms";
	public static final String MIME_GRAPHQL = "application/graphql";
	public static final String MIME_BINARY_OCTET_STREAM = "application/octet-stream";

	private MimeConsts() {
		throw new AssertionError();
	}
}
