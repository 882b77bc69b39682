package com.selrobex.drasator.reasoning.rule;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public final class RuleVocab extends Vocabulary {

	private RuleVocab() {
		// Every term below is this prefix plus its name, e.g. tag:drasator:api:rule:content.
		super("tag:drasator:api:rule:");
	}


	/**
	 * The singleton instance of {@link RuleVocab}
	 */
	private static final RuleVocab ONTOLOGY = new RuleVocab();

	public static RuleVocab ontology() {
		return ONTOLOGY;
	}

	/**
	 * The content of a rule, i.e. a SWRL rule or a SPARQL construct query
	 */
	public final URI content = term("content");

	public final URI SPARQLRule = term("SPARQLRule");

	public final URI SWRLRule = term("SWRLRule");
}
