package com.selrobex.drasator.icv;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

final class ICVVocab {

	/**
	 * Prefix for every ICV vocabulary term.
	 */
	public static final String NS = "tag:drasator:api:icv:";

	/**
	 * The query property
	 */
	public static final IRI query = Values.iri(NS + "query");

	/**
	 * The type for constraints
	 */
	public static final IRI Constraint = Values.iri(NS + "Constraint");
}
