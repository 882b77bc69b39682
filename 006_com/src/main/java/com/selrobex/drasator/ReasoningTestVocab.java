/*
 * Holds the terms of an OWL test-case ontology as URI fields, covering test properties, test
 * kinds, profiles and an approval status. Each field is built by the inherited term method from a
 * local name under the namespace given to the superclass constructor. One shared instance is
 * handed out by ontology().
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public class ReasoningTestVocab extends Vocabulary {

	/**
	 * Shared instance returned by ontology(); because the constructor is public, callers can still
	 * create separate instances with their own copies of these fields.
	 */
	private static final ReasoningTestVocab INSTANCE = new ReasoningTestVocab();

	public ReasoningTestVocab() {
		super("http://www.w3.org/2007/OWL/testOntology#");
	}

	public static ReasoningTestVocab ontology() {
		return INSTANCE;
	}

	/**
	 * Java runs field initializers after the superclass constructor returns, so every term call
	 * here comes after the namespace has been passed up.
	 */
	public final URI profile = term("profile");
	public final URI status = term("status");
	public final URI rdfXmlPremiseOntology = term("rdfXmlPremiseOntology");
	public final URI rdfXmlConclusionOntology = term("rdfXmlConclusionOntology");
	public final URI rdfXmlNonConclusionOntology = term("rdfXmlNonConclusionOntology");
	public final URI identifier = term("identifier");
	public final URI description = term("description");
	public final URI TestCase = term("TestCase");
	public final URI PositiveEntailmentTest = term("PositiveEntailmentTest");
	public final URI NegativeEntailmentTest = term("NegativeEntailmentTest");
	public final URI ConsistencyTest = term("ConsistencyTest");
	public final URI InconsistencyTest = term("InconsistencyTest");
	public final URI QL = term("QL");
	public final URI RL = term("RL");
	public final URI EL = term("EL");
	public final URI Approved = term("Approved");
}
