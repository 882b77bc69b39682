/*
 * SPARQL Service Description terms, kept in one shared instance built with the Drasator value
 * factory. Each field is an IRI made by term, so terms() lists them in the order declared here.
 */
package com.selrobex.common.openrdf.vocabulary;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * Terms of the SPARQL 1.1 Service Description vocabulary (http://www.w3.org/ns/sparql-service-description#).
 */
public final class SSD extends Vocabulary {

	/**
	 * The trailing '#' is the separator term relies on, so each local name becomes a fragment of
	 * this IRI.
	 */
	public static final String NS = "http://www.w3.org/ns/sparql-service-description#";

	private static final SSD INSTANCE = new SSD();

	public static SSD ontology() {
		return INSTANCE;
	}

	private SSD() {
		super(NS, DrasatorValueFactory.instance());
	}

	public final IRI Service = term("Service");
	public final IRI Dataset = term("Dataset");
	public final IRI Graph = term("Graph");
	public final IRI NamedGraph = term("NamedGraph");
	public final IRI SPARQL10Query = term("SPARQL10Query");
	public final IRI SPARQL11Query = term("SPARQL11Query");
	public final IRI SPARQL11Update = term("SPARQL11Update");
	public final IRI endpoint = term("endpoint");
	public final IRI feature = term("feature");
	public final IRI defaultEntailmentRegime = term("defaultEntailmentRegime");
	public final IRI supportedEntailmentProfile = term("supportedEntailmentProfile");
	public final IRI extensionFunction = term("extensionFunction");
	public final IRI supportedLanguage = term("supportedLanguage");
	public final IRI resultFormat = term("resultFormat");
	public final IRI inputFormat = term("inputFormat");
	public final IRI defaultDataset = term("defaultDataset");
	public final IRI defaultGraph = term("defaultGraph");
	/**
	 * namedGraph and NamedGraph differ only in case and are two distinct IRIs, as are graph and
	 * Graph. Pick the field by its exact case.
	 */
	public final IRI namedGraph = term("namedGraph");
	public final IRI name = term("name");
	public final IRI graph = term("graph");
}
