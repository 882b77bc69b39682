package com.selrobex.common.rdf.rio.parser;

import com.selrobex.common.rdf.rio.RDFFormats;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * Factory for {@link TurtleParser} instances
 * 
 */
public class TurtleParserFactory implements RDFParserFactory {
	
    /**
	 * Returns the RDF format for this factory.
	 */
    public RDFFormat getRDFFormat() {
        // The factory registers under PRETTY_TURTLE rather than the standard Turtle format, so it
        // answers for that format.
        return RDFFormats.PRETTY_TURTLE;
    }

	/**
	 * Returns a TurtleParser instance.
	 */
    public RDFParser getParser() {
        return new TurtleParser();
    }
}
