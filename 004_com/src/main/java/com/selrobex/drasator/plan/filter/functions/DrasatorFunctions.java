package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class DrasatorFunctions {
	/**
	 * Each IRI is this prefix plus a local name, so through the registry's local-name mapping
	 * "cosh" is also callable unqualified, unless another function conflicts with it.
	 */
	public static final String NS = "tag:drasator:api:functions:";
	
	/**
	 * Hyperbolic cosine
	 */
	public static final IRI cosh = Values.iri(NS + "cosh");

	/**
	 * Hyperbolic sine
	 */
	public static final IRI sinh = Values.iri(NS + "sinh");

	/**
	 * Hyperbolic tangent
	 */
	public static final IRI tanh = Values.iri(NS + "tanh");


	/**
	 * Converts a value from Radians to Degrees
	 */
	public static final IRI toDegrees = Values.iri(NS + "toDegrees");

	/**
	 * Converts a value from Degrees to Radians
	 */
	public static final IRI toRadians = Values.iri(NS + "toRadians");

	/* local name of an IRI */

	public static final IRI localname = Values.iri(NS + "localname");
    public static final IRI namespace = Values.iri(NS + "namespace");

	/* DateTime validation */

	public static final IRI isValid = Values.iri(NS + "isValid");
}
