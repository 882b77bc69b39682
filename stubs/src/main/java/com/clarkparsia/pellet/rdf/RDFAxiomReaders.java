// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomReaders
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates readers of axioms from RDF.
 */
public final class RDFAxiomReaders {

    private RDFAxiomReaders() {
    }

    public static RDFAxiomReader create(final Options theOptions) {
        return new OWLRDFAxiomReader(theOptions);
    }

    /**
     * @param theStore the store whose axioms tell the kinds of the entities, e.g. which properties are data properties
     */
    public static RDFAxiomReader create(final Options theOptions, final AxiomStore theStore) {
        return new OWLRDFAxiomReader(theOptions, theStore);
    }

    /**
     * @return the axioms of the input, in the order read
     */
    public static <T, N, R extends N, U extends R, I extends Iterator<T>> Set<Axiom> read(final AbstractRDFInput<?, T, N, R, U, I> theInput,
                                                                                         final Options theOptions) {
        return read(theInput, create(theOptions));
    }

    public static <T, N, R extends N, U extends R, I extends Iterator<T>> Set<Axiom> read(final AbstractRDFInput<?, T, N, R, U, I> theInput,
                                                                                         final RDFAxiomReader theReader) {
        final Set<Axiom> aAxioms = new LinkedHashSet<>();
        theReader.read(theInput, RDFAxiomHandlers.addTo(aAxioms));
        return aAxioms;
    }
}
