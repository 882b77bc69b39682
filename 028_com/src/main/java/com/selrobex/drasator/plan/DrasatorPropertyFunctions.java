package com.selrobex.drasator.plan;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * IRIs for the Drasator builtin property functions.
 *
 */
public final class DrasatorPropertyFunctions {
	/**
	 * This must stay above the constants, since static fields initialise in textual order. If it
	 * came after them, each IRI would be built from "null" plus its local name.
	 */
	private static String NS = "tag:drasator:api:property:";

	/**
	 * Builtin property function to determine direct rdfs:subClassOf relationship.
	 */
	public static final IRI directSubClassOf = Values.iri(NS + "directSubClassOf");

  /**
   * Builtin property function to determine direct rdfs:subPropertyOf relationship.
   */
	public static final IRI directSubPropertyOf = Values.iri(NS + "directSubPropertyOf");

  /**
   * Builtin property function to determine direct rdf:type relationship.
   */
  public static final IRI directType = Values.iri(NS + "directType");

  /**
   * Builtin property function to determine strictly inferred rdfs:subClassOf relationship.
   */
	public static final IRI strictSubClassOf = Values.iri(NS + "strictSubClassOf");

	/**
	 * Builtin property function to determine strictly inferred rdfs:subPropertyOf relationship.
	 */
	public static final IRI strictSubPropertyOf = Values.iri(NS + "strictSubPropertyOf");

  /**
   * Builtin property function to determine text match relationship.
   */
	public static final IRI textMatch = Values.iri(NS + "textMatch");
}
