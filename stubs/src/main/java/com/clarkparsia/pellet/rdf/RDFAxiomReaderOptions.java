// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions
package com.clarkparsia.pellet.rdf;

import com.selrobex.common.base.Option;

/**
 * The options of reading axioms from RDF.
 */
public final class RDFAxiomReaderOptions {

    /**
     * Read the graph with one search for all its triples rather than one search per pattern.
     */
    public static final Option<Boolean> MINIMIZE_QUERIES = Option.create("pellet.rdf.minimize.queries", false);

    private RDFAxiomReaderOptions() {
    }
}
