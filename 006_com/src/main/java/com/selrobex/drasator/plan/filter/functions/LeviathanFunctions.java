/*
 * Exposes URIs for a vocabulary of maths and hash function names, each built by term from the
 * namespace given to the superclass, through one shared instance.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

public class LeviathanFunctions extends Vocabulary {
	/**
	 * Private, so the instance that ontology() returns is the only one.
	 */
	private LeviathanFunctions() {
		super("http://www.dotnetrdf.org/leviathan#");
	}

	private static final LeviathanFunctions INSTANCE = new LeviathanFunctions();

	public static LeviathanFunctions ontology() {
		return INSTANCE;
	}
	
	/**
	 * Hyphens in term names become underscores in field names, because Java identifiers cannot
	 * contain them.
	 */
	public final URI degrees_to_radians = term("degrees-to-radians");
	public final URI radians_to_degrees = term("radians-to-degrees");
	public final URI cartesian = term("cartesian");
	public final URI cube = term("cube");
	public final URI e = term("e");
	public final URI factorial = term("factorial");
	public final URI log = term("log");
	public final URI ln = term("ln");
	public final URI pow = term("pow");
	public final URI pythagoras = term("pythagoras");
	public final URI reciprocal = term("reciprocal");
	public final URI rnd = term("rnd");
	public final URI root = term("root");
	public final URI sq = term("sq");
	/**
	 * SQRT uses this as one of its extra names.
	 */
	public final URI sqrt = term("sqrt");
	public final URI ten = term("ten");
	public final URI sin = term("sin");
	/**
	 * Terms ending in -1 get a field name prefixed with a, because the hyphen rules out the plain
	 * form.
	 */
	public final URI aSin = term("sin-1");
	public final URI cos = term("cos");
	public final URI aCos = term("cos-1");
	public final URI cosec = term("cosec");
	public final URI aCosec = term("cosec-1");
	public final URI sec = term("sec");
	public final URI aSec = term("sec-1");
	public final URI cotan = term("cotan");
	public final URI aCotan = term("cotan-1");
	public final URI md5hash = term("md5hash");
	public final URI sha256hash = term("sha256hash");
}
