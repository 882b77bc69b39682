/*
 * Defines rule-related IRIs as constants, each built by appending a local name to the shared NS
 * prefix string.
 */
package com.selrobex.common.rdf.model;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class RuleVocab {
	public static final String NS = "tag:drasator:api:rule:";

	public static final IRI content = Values.iri(NS + "content");

	public static final IRI SPARQLRule = Values.iri(NS + "SPARQLRule");

	public static final IRI SWRLRule = Values.iri(NS + "SWRLRule");
}
