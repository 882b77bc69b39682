// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyReader
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.kb.AxiomStore;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the axioms of an ontology into an axiom store.
 */
public interface OntologyReader {

    void read(AxiomStore theStore, InputStream theInput) throws IOException;

    void read(AxiomStore theStore, Reader theReader) throws IOException;

    /**
     * Read the file of the given name.
     */
    default void read(final AxiomStore theStore, final String theFile) throws IOException {
        try (InputStream aInput = new FileInputStream(theFile)) {
            read(theStore, aInput);
        }
    }
}
