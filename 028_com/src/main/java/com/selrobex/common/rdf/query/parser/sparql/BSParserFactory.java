package com.selrobex.common.rdf.query.parser.sparql;

import org.openrdf.model.Namespace;

/**
 * Makes the parsers of rules and queries.
 */
public enum BSParserFactory {

	Instance;

	/**
	 * A parser for which the given namespaces are declared.
	 */
	public SPARQLParser getParser(final Iterable<? extends Namespace> theNamespaces) {
		return new SPARQLParser(theNamespaces);
	}
}
