/*
 * Holds media type strings as public static final fields of a class that cannot be instantiated.
 * They are grouped by kind: RDF serializations, SPARQL result and request formats, tabular text,
 * mappings and a few general types. Some kinds have extra spellings under names that end in
 * DEPRECATED or are numbered 1 and 2. Callers compare or send these strings as they are, so each
 * value must keep its exact spelling.
 */
package com.selrobex.drasator.protocols.http;

/**
 * MIME type Constants
 */
public final class MimeConsts {

    /**
     * Making the constructor private blocks instantiation from other classes. Throwing
     * AssertionError also makes any call from inside the class or through reflection fail.
     */
    private MimeConsts() {
        throw new AssertionError();
    }

    public static final String MIME_RDFXML = "application/rdf+xml";
    public static final String MIME_TURTLE1 = "application/x-turtle";
    public static final String MIME_TURTLE2 = "text/turtle";
    public static final String MIME_NTRIPLES = "application/n-triples";
    /**
     * This has the same value, "text/plain", as MIME_TEXT below, so mapping a received
     * "text/plain" back to a constant cannot tell the two apart.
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
    /**
     * MIME_TSV and MIME_TSV2 are different strings, so a check against one does not accept the
     * other.
     */
    public static final String MIME_TSV2 = "text/tab-separated-values";

    public static final String MIME_R2RML = "application/mapping+r2rml";
    public static final String MIME_SMS1 = "application/mapping+sms1";
    /**
     * MIME_SMS1 and MIME_SMS2 differ only in the trailing "1", so an exact match on one never
     * matches the other.
     */
    public static final String MIME_SMS2 = "application/mapping+sms";

	public static final String MIME_GRAPHQL = "application/graphql";
}
