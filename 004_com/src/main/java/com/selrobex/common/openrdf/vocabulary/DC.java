/*
 * Dublin Core element terms, kept in one shared instance. Each field is an IRI made by term, which
 * also records it in the vocabulary's terms, in the order declared here.
 */
package com.selrobex.common.openrdf.vocabulary;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * Terms of the Dublin Core elements vocabulary (http://purl.org/dc/elements/1.1/).
 */
public final class DC extends Vocabulary {

	public static final String NS = "http://purl.org/dc/elements/1.1/";

	/**
	 * The term fields are instance fields, set while this constructor call runs. So they are all
	 * filled in by the time ontology returns the instance.
	 */
	private static final DC INSTANCE = new DC();

	public static DC ontology() {
		return INSTANCE;
	}

	/**
	 * The namespace IRI and every term come from the Drasator value factory, not the default one.
	 */
	private DC() {
		super(NS, DrasatorValueFactory.instance());
	}

	public final IRI contributor = term("contributor");
	public final IRI coverage = term("coverage");
	public final IRI creator = term("creator");
	public final IRI date = term("date");
	public final IRI description = term("description");
	public final IRI format = term("format");
	public final IRI identifier = term("identifier");
	public final IRI language = term("language");
	public final IRI publisher = term("publisher");
	public final IRI relation = term("relation");
	public final IRI rights = term("rights");
	public final IRI source = term("source");
	public final IRI subject = term("subject");
	public final IRI title = term("title");
	public final IRI type = term("type");
}
