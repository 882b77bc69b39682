/*
 * Holds the SWRL vocabulary as IRI constants, each built once at class load by appending a local
 * name to the namespace string. The class only carries these constants and cannot be instantiated.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * http://www.w3.org/2003/11/swrl#  
 *
 */
public final class SWRL {
	
	/**
	 * Every constant below is made from this prefix plus its own field name, so changing it moves
	 * the whole vocabulary.
	 */
	public static final String NS = "http://www.w3.org/2003/11/swrl#";

	// IRI Constants
	public static final IRI AtomList = Values.iri(NS + "AtomList");
	/**
	 * Each field's name matches the local name passed to Values.iri exactly, including case.
	 */
	public static final IRI Builtin = Values.iri(NS + "Builtin");
	public static final IRI BuiltinAtom = Values.iri(NS + "BuiltinAtom");
	public static final IRI ClassAtom = Values.iri(NS + "ClassAtom");
	public static final IRI DataRangeAtom = Values.iri(NS + "DataRangeAtom");
	public static final IRI DatavaluedPropertyAtom = Values.iri(NS + "DatavaluedPropertyAtom");
	public static final IRI DifferentIndividualsAtom = Values.iri(NS + "DifferentIndividualsAtom");
	public static final IRI Imp = Values.iri(NS + "Imp");
	public static final IRI IndividualPropertyAtom = Values.iri(NS + "IndividualPropertyAtom");
	public static final IRI SameIndividualAtom = Values.iri(NS + "SameIndividualAtom");
	public static final IRI Variable = Values.iri(NS + "Variable");
	public static final IRI argument1 = Values.iri(NS + "argument1");
	public static final IRI argument2 = Values.iri(NS + "argument2");
	public static final IRI arguments = Values.iri(NS + "arguments");
	public static final IRI body = Values.iri(NS + "body");
	public static final IRI builtin = Values.iri(NS + "builtin");
	public static final IRI classPredicate = Values.iri(NS + "classPredicate");
	public static final IRI dataRange = Values.iri(NS + "dataRange");
	public static final IRI head = Values.iri(NS + "head");
	public static final IRI propertyPredicate = Values.iri(NS + "propertyPredicate");
	
	/**
	 * Throwing here means an instance cannot be created, even through reflection.
	 */
	private SWRL() {
		throw new AssertionError();
	}
}
