package com.selrobex.drasator.graphql;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Vocabulary for translation of GraphQL schemas and requests.
 */
final class GraphQLVocab {
	
	/**
	 * Base for the vocabulary terms, the per-database graph IRIs and the schema IRIs.
	 */
	public static final String NS = "http://api.drasator.com/graphql/";

	public static final IRI contents = Values.iri(NS + "contents");
	public static final IRI Schema = Values.iri(NS + "Schema");
}
