/*
 * Holds IRI constants for common length units in the QUDT unit vocabulary, each built once at
 * class load by appending a local name to NS.
 */
package com.selrobex.drasator.spatial;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * <p/>
 * <p>
 * Common Units from QUDT
 * </p>
 */
public final class QUDT {

	public static final String NS = "http://qudt.org/vocab/unit#";
	
	public static final IRI Meter = Values.iri(NS + "Meter");
	public static final IRI Kilometer = Values.iri(NS + "Kilometer");
	/**
	 * Uses the US statute mile local name.
	 */
	public static final IRI Mile = Values.iri(NS + "MileUSStatute");
	public static final IRI Inch = Values.iri(NS + "Inch");
	public static final IRI Foot = Values.iri(NS + "Foot");
	public static final IRI Centimeter = Values.iri(NS + "Centimeter");
	public static final IRI Yard = Values.iri(NS + "Yard");
}
