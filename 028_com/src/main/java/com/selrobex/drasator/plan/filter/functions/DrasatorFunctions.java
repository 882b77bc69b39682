/*
 * Holds the IRIs that name the engine's own extension functions, each built by passing the shared
 * namespace prefix plus a local name to iri.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;

import static com.drasator.stark.Values.iri;

public final class DrasatorFunctions {
	@Deprecated
	public static final String NS = "tag:drasator:api:functions:";

	/**
	 * Each constant's local name matches its field name, so cosh resolves to NS followed by cosh.
	 */
	public static final IRI cosh = iri(NS + "cosh");
	public static final IRI sinh = iri(NS + "sinh");
	public static final IRI tanh = iri(NS + "tanh");
	public static final IRI toDegrees = iri(NS + "toDegrees");
	public static final IRI toRadians = iri(NS + "toRadians");

	public static final IRI localname = iri(NS + "localname");
	public static final IRI namespace = iri(NS + "namespace");

	public static final IRI isValid = iri(NS + "isValid");
}
