/*
 * Holds the media types of RDF serializations, SPARQL result formats and SPARQL request bodies as
 * constants, groups them into lists, and answers whether a given type belongs to a group. The
 * three public checks all hand their list to one private method, which strips the given type's
 * parameters and compares only type and subtype against each list entry, so a charset or other
 * parameter does not change the answer.
 */
package com.selrobex.common.net;

import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;

/**
 * The media types of RDF serializations, SPARQL query results and SPARQL requests.
 */
public final class RDFMediaTypes {

	public static final MediaType TURTLE = MediaType.create("text", "turtle");

	/**
	 * The older name of Turtle.
	 */
	public static final MediaType X_TURTLE = MediaType.create("application", "x-turtle");

	public static final MediaType RDFXML = MediaType.create("application", "rdf+xml");

	public static final MediaType NTRIPLES = MediaType.create("application", "n-triples");

	public static final MediaType NQUADS = MediaType.create("application", "n-quads");

	public static final MediaType TRIG = MediaType.create("application", "trig");

	public static final MediaType TRIX = MediaType.create("application", "trix");

	public static final MediaType JSONLD = MediaType.create("application", "ld+json");

	public static final MediaType N3 = MediaType.create("text", "n3");

	public static final MediaType SPARQL_XML = MediaType.create("application", "sparql-results+xml");

	public static final MediaType SPARQL_JSON = MediaType.create("application", "sparql-results+json");

	public static final MediaType SPARQL_BINARY = MediaType.create("application", "x-binary-rdf-results-table");

	public static final MediaType SPARQL_BOOLEAN = MediaType.create("text", "boolean");

	public static final MediaType CSV = MediaType.create("text", "csv");

	public static final MediaType TSV = MediaType.create("text", "tab-separated-values");

	/**
	 * Another name in use for TSV results.
	 */
	public static final MediaType TSV2 = MediaType.create("text", "tsv");

	public static final MediaType SPARQL_QUERY = MediaType.create("application", "sparql-query");

	public static final MediaType SPARQL_UPDATE = MediaType.create("application", "sparql-update");

	/**
	 * Both names for Turtle, so a check by this list accepts the older x-turtle type as well as
	 * text/turtle.
	 */
	public static final ImmutableList<MediaType> TURTLE_TYPES = ImmutableList.of(TURTLE, X_TURTLE);

	/**
	 * The RDF serializations, Turtle first.
	 */
	public static final ImmutableList<MediaType> RDF_TYPES = ImmutableList.of(TURTLE, X_TURTLE, RDFXML, NTRIPLES, NQUADS, TRIG, TRIX, JSONLD, N3);

	/**
	 * The formats of SPARQL query results, JSON first.
	 */
	public static final ImmutableList<MediaType> QUERY_RESULTS = ImmutableList.of(SPARQL_JSON, SPARQL_XML, SPARQL_BINARY, SPARQL_BOOLEAN, CSV, TSV, TSV2);

	/**
	 * What a SPARQL endpoint answers with: query results and RDF.
	 */
	public static final ImmutableList<MediaType> SPARQL_TYPES = ImmutableList.<MediaType>builder().addAll(QUERY_RESULTS).addAll(RDF_TYPES).build();

	private RDFMediaTypes() {
		// Throwing here makes even a reflective call to the constructor fail, so the class stays a
		// holder of static members only.
		throw new AssertionError();
	}

	public static boolean isTurtle(MediaType theType) {
		return is(theType, TURTLE_TYPES);
	}

	public static boolean isRDF(MediaType theType) {
		return is(theType, RDF_TYPES);
	}

	public static boolean isQueryResults(MediaType theType) {
		return is(theType, QUERY_RESULTS);
	}

	/**
	 * Whether the type, parameters ignored, is one of the types.
	 */
	private static boolean is(MediaType theType, Iterable<MediaType> theTypes) {
		// A null type, such as one that was never sent, gives false instead of a
		// NullPointerException.
		if (theType == null) {
			return false;
		}
		// Stripping parameters matters because MediaType.is requires this type's parameters to be
		// among the candidate's, and the candidates have none; for example, "text/turtle;
		// charset=utf-8" becomes text/turtle and then matches TURTLE.
		final MediaType aType = theType.withoutParameters();
		for (MediaType aCandidate : theTypes) {
			if (aType.is(aCandidate)) {
				return true;
			}
		}
		return false;
	}
}
