// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologyReaders
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.owlapi.OWLAPIOntologyReader;
import com.selrobex.common.base.Options;

/**
 * Creates the readers of the syntaxes.
 */
public final class OntologyReaders {

    private OntologyReaders() {
    }

    /**
     * @return a reader that parses with the OWL API
     */
    public static OntologyReader create(final OntologySyntax theSyntax, final Options theOptions) {
        return new OWLAPIOntologyReader(theOptions, theSyntax);
    }
}
