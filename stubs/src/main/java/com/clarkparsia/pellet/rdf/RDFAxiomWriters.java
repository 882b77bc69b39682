// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomWriters
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.selrobex.common.base.Options;

/**
 * Creates writers of axioms as RDF.
 */
public final class RDFAxiomWriters {

    private RDFAxiomWriters() {
    }

    /**
     * @return a writer with the declarations asserted among the axioms
     */
    public static RDFAxiomWriter create() {
        return new OWLRDFAxiomWriter(OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED);
    }

    public static RDFAxiomWriter create(final Options theOptions) {
        return new OWLRDFAxiomWriter(theOptions.get(OntologyWriterOptions.DECLARATION_HANDLING));
    }
}
