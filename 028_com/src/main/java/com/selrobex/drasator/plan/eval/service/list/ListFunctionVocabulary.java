package com.selrobex.drasator.plan.eval.service.list;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

/**
 * Vocabulary associated with property functions involving RDF lists
 */
public class ListFunctionVocabulary {	
	// ++++++++++++++ Property Functions ++++++++++++++ 
	/**
	 * Namespace IRI
	 */
	public static final String NS = "tag:drasator:api:list:";
	/**
	 * Property function IRI used to represent finding a member on a list
	 */
	public static final IRI LIST_MEMBER = Values.iri(NS, "member");
	/**
	 * Property function IRI used to obtain the length of a list
	 */
	public static final IRI LIST_LENGTH = Values.iri(NS, "length");
	/**
	 * Result code for a list with a malformed rdf:first structure
	 */
	public static final Literal MALFORMED_FIRST = Values.literal(-5, Datatype.INTEGER);
	/**
	 * Result code for a list with a malformed rdf:rest structure
	 */
	public static final Literal MALFORMED_REST = Values.literal(-6, Datatype.INTEGER);
	/**
	 * Result code for a list that contains a cycle
	 */
	public static final Literal CONTAINS_CYCLE = Values.literal(-7, Datatype.INTEGER);
}
