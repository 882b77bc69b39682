/*
 * A subset of the FOAF terms, kept in one shared instance. Each field is an IRI made by term, so
 * terms() lists exactly these, in declaration order.
 */
package com.selrobex.common.openrdf.vocabulary;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * Terms of the FOAF vocabulary (http://xmlns.com/foaf/0.1/) that the code uses.
 */
public final class FOAF extends Vocabulary {

	public static final String NS = "http://xmlns.com/foaf/0.1/";

	private static final FOAF INSTANCE = new FOAF();

	public static FOAF ontology() {
		return INSTANCE;
	}

	private FOAF() {
		super(NS, DrasatorValueFactory.instance());
	}

	/**
	 * Field names must match the local names exactly, case included, because term appends the name
	 * to the namespace unchanged.
	 */
	public final IRI Agent = term("Agent");
	public final IRI Document = term("Document");
	public final IRI Organization = term("Organization");
	public final IRI Person = term("Person");
	public final IRI homepage = term("homepage");
	public final IRI mbox = term("mbox");
	public final IRI name = term("name");
}
