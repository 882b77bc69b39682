/*
 * Declares IRI constants for the XPath math function namespace, each formed by concatenating NS
 * with a local name identical to the field name.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;

import static com.drasator.stark.Values.iri;

/**
 * The XPath and XQuery Functions and Operators.
 */
public final class XPathMathFunctions {
	public static final String NS = "http://www.w3.org/2005/xpath-functions/math#";

	/**
	 * Local names such as sqrt, pow, sin and cos also appear in LeviathanFunctions and SWRLB, but
	 * the different NS values make each IRI distinct.
	 */
	public static final IRI pi = iri(NS + "pi");
	public static final IRI exp = iri(NS + "exp");
	public static final IRI log = iri(NS + "log");
	public static final IRI log10 = iri(NS + "log10");
	public static final IRI pow = iri(NS + "pow");
	public static final IRI sqrt = iri(NS + "sqrt");
	public static final IRI sin = iri(NS + "sin");
	public static final IRI cos = iri(NS + "cos");
	public static final IRI tan = iri(NS + "tan");
	public static final IRI asin = iri(NS + "asin");
	public static final IRI acos = iri(NS + "acos");
	public static final IRI atan = iri(NS + "atan");
}
