/*
 * Provides IRI constants for the sine, cosine and tangent SWRL builtins, each being NS plus the
 * local name.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;

import static com.drasator.stark.Values.iri;

/**
 * Base URI-s for some SWRL builtins.
 */
public final class SWRLB {
	public static final String NS = "http://www.w3.org/2003/11/swrlb#";

	public static final IRI sin = iri(NS + "sin");
	public static final IRI cos = iri(NS + "cos");
	public static final IRI tan = iri(NS + "tan");
}
