// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomHandlers
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import java.util.Collection;

/**
 * Handlers of the axioms read from RDF.
 */
public final class RDFAxiomHandlers {

    private RDFAxiomHandlers() {
    }

    /**
     * @return a handler adding the axioms to the store
     */
    public static RDFAxiomHandler addTo(final AxiomStore theStore) {
        return theStore::add;
    }

    /**
     * @return a handler adding the axioms to the collection
     */
    public static RDFAxiomHandler addTo(final Collection<? super Axiom> theAxioms) {
        return theAxioms::add;
    }
}
