// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyWriter
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes axioms.
 */
public interface OntologyWriter {

    void write(Iterable<? extends Axiom> theAxioms, Writer theWriter) throws IOException;

    /**
     * Write the axioms in UTF-8.
     */
    default void write(final Iterable<? extends Axiom> theAxioms, final OutputStream theOutput) throws IOException {
        final Writer aWriter = new OutputStreamWriter(theOutput, StandardCharsets.UTF_8);
        write(theAxioms, aWriter);
        aWriter.flush();
    }
}
