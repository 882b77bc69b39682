package com.selrobex.drasator.graphql;

import com.google.common.collect.ImmutableMap;

/**
 * The field aliases every GraphQL query has: a field named by an alias stands for the alias's
 * IRI. Aliases given in a query's <code>@config(alias: {...})</code> take precedence.
 */
final class DrasatorAliases {

	/**
	 * <code>type</code> is the RDF type of the selected node, e.g. <code>{ Person { type } }</code>
	 */
	static final ImmutableMap<String, String> ALL = ImmutableMap.of("type", "http://www.w3.org/1999/02/22-rdf-syntax-ns#type");

	private DrasatorAliases() {
	}
}
