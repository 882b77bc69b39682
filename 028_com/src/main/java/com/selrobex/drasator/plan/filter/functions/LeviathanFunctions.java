/*
 * Defines IRI constants for a set of math, trigonometry and hash extension functions under one
 * external namespace, each formed by concatenating NS with a fixed local name.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;

import static com.drasator.stark.Values.iri;

public final class LeviathanFunctions {
	public static final String NS = "http://www.dotnetrdf.org/leviathan#";

	/**
	 * Local names here contain hyphens, which Java identifiers cannot, so field and local names
	 * differ: degrees_to_radians maps to the local name degrees-to-radians.
	 */
	public static final IRI degrees_to_radians = iri(NS + "degrees-to-radians");
	public static final IRI radians_to_degrees = iri(NS + "radians-to-degrees");
	public static final IRI cartesian = iri(NS + "cartesian");
	public static final IRI cube = iri(NS + "cube");
	public static final IRI e = iri(NS + "e");
	public static final IRI factorial = iri(NS + "factorial");
	public static final IRI log = iri(NS + "log");
	public static final IRI ln = iri(NS + "ln");
	public static final IRI pow = iri(NS + "pow");
	public static final IRI pythagoras = iri(NS + "pythagoras");
	public static final IRI reciprocal = iri(NS + "reciprocal");
	public static final IRI rnd = iri(NS + "rnd");
	public static final IRI root = iri(NS + "root");
	public static final IRI sq = iri(NS + "sq");
	public static final IRI sqrt = iri(NS + "sqrt");
	public static final IRI ten = iri(NS + "ten");
	public static final IRI sin = iri(NS + "sin");
	/**
	 * Inverse functions carry a -1 suffix in the local name, so aSin resolves to NS followed by
	 * sin-1. The same pattern holds for the inverse cos, cosec, sec and cotan constants below.
	 */
	public static final IRI aSin = iri(NS + "sin-1");
	public static final IRI cos = iri(NS + "cos");
	public static final IRI aCos = iri(NS + "cos-1");
	public static final IRI cosec = iri(NS + "cosec");
	public static final IRI aCosec = iri(NS + "cosec-1");
	public static final IRI sec = iri(NS + "sec");
	public static final IRI aSec = iri(NS + "sec-1");
	public static final IRI cotan = iri(NS + "cotan");
	public static final IRI aCotan = iri(NS + "cotan-1");

	/**
	 * The hash function IRIs share the namespace of the math ones and differ only in local name.
	 */
	public static final IRI md5hash = iri(NS + "md5hash");
	public static final IRI sha256hash = iri(NS + "sha256hash");
}
