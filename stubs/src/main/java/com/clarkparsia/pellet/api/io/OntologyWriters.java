// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyWriters
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.selrobex.common.base.Options;

/**
 * Creates the writers of the syntaxes.
 */
public final class OntologyWriters {

    private OntologyWriters() {
    }

    /**
     * @throws IllegalArgumentException for a syntax without a writer: axioms are written in Terp only
     */
    public static OntologyWriter create(final OntologySyntax theSyntax, final Options theOptions) {
        if (theSyntax == OntologySyntax.TERP) {
            return new TerpWriterFactory().create(theOptions);
        }
        throw new IllegalArgumentException("No writer for " + theSyntax + "; axioms are written in " + OntologySyntax.TERP);
    }
}
