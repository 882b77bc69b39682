/*
 * Singleton vocabulary of QUDT length-unit IRIs, reached through ontology(); the initializer block
 * fills the public, non-final fields after the superclass constructor has received the unit
 * namespace.
 */
package com.selrobex.drasator.spatial;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

public final class QUDT extends Vocabulary {

    private QUDT() {
        super("http://qudt.org/vocab/unit#", DrasatorValueFactory.instance());
    }

    private static final QUDT INSTANCE = new QUDT();

    public static QUDT ontology() {
        return INSTANCE;
    }

	public IRI Meter;
	public IRI Kilometer;
	public IRI Mile;
	public IRI Inch;
	public IRI Foot;
	public IRI Centimeter;
	public IRI Yard;

	{
		Meter = term("Meter");
		Kilometer = term("Kilometer");
		// Mile maps to the US statute mile term.
		Mile = term("MileUSStatute");
		Inch = term("Inch");
		Foot = term("Foot");
		Centimeter = term("Centimeter");
		Yard = term("Yard");
	}
}
